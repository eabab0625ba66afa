/*
 * Maps platform codes 0 through 9 to labels; 0 has its own label, while negatives and values from
 * 10 up return null.
 */
package net.midanex.sdk.labels;

public final class PlatformNames {
	public static String nameOf(int state) {
		switch( state ) {
			case 0:
				return "UNKNOWN";
			case 1:
				return "PC";
			case 2:
				return "MAC";
			case 3:
				return "IPAD";
			case 4:
				return "IPHONE";
			case 5:
				return "APAD";
			case 6:
				return "APHONE";
			case 7:
				return "ERROR";
			case 8:
				return "CONVERSATIONS";
			case 9:
				return "LINUX";
		}

		return null;
	}
}
