package net.midanex.sdk.internal;

/**
 * Maps video profile ids to names for logging, as VideoModule.setProfileId reads them; any id not
 * listed gives null.
 */
public final class VideoParamNames {
	public static String nameOf(int profile) {
		switch( profile ) {
			case -1:
				return "QCIF";
			case 0:
				return "QVGA";
			case 1:
				return "VGA";
			case 2:
				return "WVGA";
			case 3:
				return "HD_720";
		}

		return null;
	}
}
