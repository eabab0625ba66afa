/*
 * Maps a message type code to its label by exact match with no range or mask handling, so a code
 * such as 0x7101 returns null even though 0x7100 is listed.
 */
package net.midanex.sdk.labels;

public final class MessageTypeNames {
	public static String nameOf(int status) {
		switch( status ) {
			case 0x7500:
				return "REMOTECAPS";
			case 0x7201:
				return "PARTICIPANTLIST";
			case 0x7202:
				return "PARTICIPANTCHANGE";
			case 0x6100:
				return "CALL_CREATED";
			case 0x7100:
				return "CALL_STATUS";
			case 0x7200:
				return "FLOORLIST";
			case 0x9210:
				return "VIDEO_PROFILE";
			case 0x9230:
				return "VIDEO_START";
			case 0x9240:
				return "VIDEO_STOP";
			case 0x9303:
				return "SHARE_START";
			case 0x9304:
				return "SHARE_STOP";
			case 0x7300:
				return "SIP_ID";
		}

		return null;
	}
}
