/*
 * Maps meeting action codes to labels: 0 through 10 run consecutively, 0x11 stands alone, and
 * every other value returns null, including negatives and 11 through 16.
 */
package net.midanex.sdk.labels;

public final class MeetingActionNames {
	public static String nameOf(int action) {
		switch( action ) {
			case 0:
				return "HOST";
			case 1:
				return "JOIN";
			case 2:
				return "ACCEPT";
			case 3:
				return "DENY";
			case 4:
				return "CANCEL";
			case 5:
				return "STOP";
			case 6:
				return "INVITE";
			case 7:
				return "LOCK";
			case 8:
				return "AUTOACCEPT";
			case 9:
				return "DEFAULT";
			case 0xa:
				return "LIST";
			case 0x11:
				return "JOIN_WITH_HASH";
		}

		return null;
	}
}
