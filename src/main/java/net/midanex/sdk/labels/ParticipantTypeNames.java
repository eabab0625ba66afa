/*
 * Maps four participant type codes near 0xffff to labels; anything else, including 0xfffc, returns
 * null.
 */
package net.midanex.sdk.labels;

public final class ParticipantTypeNames {
	public static String nameOf(int status) {
		switch( status ) {
			case 0xfffe:
				return "HOST";
			case 0xffff:
				return "PHONE";
			case 0xfffd:
				return "ATTENDEE";
			case 0xfffb:
				return "SIX_DIGITS";
		}

		return null;
	}
}
