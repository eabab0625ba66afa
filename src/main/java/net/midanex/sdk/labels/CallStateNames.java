/*
 * Maps a numeric call status code to its label string; codes that match no case fall through the
 * switch and yield null.
 */
package net.midanex.sdk.labels;

public final class CallStateNames {
	public static String nameOf(int status) {
		switch( status ) {
			case 0x7120:
				return "RINGING";
			case 0x7130:
				return "ACTIVE";
			case 0x7131:
				return "ACTIVE_WEBRTC";
			case 0x7132:
				return "ACTIVE_DRIVER";
			case 0x7160:
				return "PAUSED";
			case 0x7140:
				return "ENDED";
			case 0x7141:
				return "LOCAL_ENDED";
			case 0x7142:
				return "DEAD_PARTY";
			case 0x7150:
				return "PROCEEDING";
			case 0x71b0:
				return "RECORD_STOPPED";
			case 0x71a0:
				return "RECORD_STARTED";
			case 0x71a1:
				return "RECORD_PAUSED";
			case 0x7110:
				return "INCOMING";
		}

		// Null, not an exception, marks an unknown code, so a caller must check the result before
		// using it.
		return null;
	}
}
