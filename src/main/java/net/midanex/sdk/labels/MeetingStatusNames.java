/*
 * Maps meeting status codes 1 through 10 and 0x80 to labels; 0 and every other value have no case
 * and return null.
 */
package net.midanex.sdk.labels;

public final class MeetingStatusNames {
	public static String nameOf(int status) {
		switch( status ) {
			case 1:
				return "HOSTED";
			case 2:
				return "ACCEPTED";
			case 3:
				return "DENIED";
			case 4:
				return "CANCELLED";
			case 5:
				return "STOPPED";
			case 6:
				return "REQUESTED";
			case 7:
				return "INVITED";
			case 8:
				return "LOCKED";
			case 9:
				return "AUTOACCEPT";
			case 0xa:
				return "DEFAULT";
			case 0x80:
				return "ERROR";
		}

		return null;
	}
}
