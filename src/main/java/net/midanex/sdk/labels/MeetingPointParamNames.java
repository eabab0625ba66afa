package net.midanex.sdk.labels;

/**
 * Maps meeting point status params to names for logging; any param not listed gives null.
 */
public final class MeetingPointParamNames {
	public static String nameOf(int param) {
		switch( param ) {
			case 1:
				return "CREATE";
			case 2:
				return "UPDATE";
			case 3:
				return "URL";
			case 4:
				return "DELETE";
			case 5:
				return "DETAILS";
		}

		return null;
	}
}
