/*
 * Maps a connection state code to its label by exact match, so case order does not matter, and any
 * unlisted code returns null.
 */
package net.midanex.sdk.labels;

public final class ConnectionStateNames {
	public static String nameOf(int state) {
		switch( state ) {
			case 0x1110:
				return "DISCONNECTED";
			case 0x1120:
				return "CONNECTED";
			case 0x1150:
				return "SERVERUNREACHABLE";
			case 0x1160:
				return "AUTHENTICATED";
			case 0x11a7:
				return "SPEEDTEST_OK";
			case 0x11a3:
				return "HAP_ERROR";
			case 0x11a4:
				return "SPEEDTEST_ERROR";
			case 0x11c0:
				return "SIP_OK";
			case 0x11c1:
				return "SIP_NOK";
		}

		return null;
	}
}
