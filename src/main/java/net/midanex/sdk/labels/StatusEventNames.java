/*
 * Maps three status event codes to labels and returns null for every other code.
 */
package net.midanex.sdk.labels;

public final class StatusEventNames {
	public static String nameOf(int evt) {
		switch( evt ) {
			case 0x1100:
				return "CONNECTION_STATUS";
			case 0x1200:
				return "AUTHENTICATION_NEEDED";
			case 0x1500:
				return "URISIPSTATUS";
		}

		return null;
	}
}
