/*
 * Turns one of three direction codes into a label, or returns null otherwise.
 */
package net.midanex.sdk.labels;

public final class DirectionNames {
	public static String nameOf(int status) {
		switch( status ) {
			case 0x9201:
				return "SEND";
			case 0x9202:
				return "RECV";
			case 0x9203:
				return "BOTH";
		}

		return null;
	}
}
