/*
 * Maps the two known channel codes to labels; any other code returns null.
 */
package net.midanex.sdk.labels;

public final class ChannelNames {
	public static String nameOf(int channel) {
		switch( channel ) {
			case 0x3000:
				return "CONFIG";
			case 0x3010:
				return "CONTROL";
		}

		return null;
	}
}
