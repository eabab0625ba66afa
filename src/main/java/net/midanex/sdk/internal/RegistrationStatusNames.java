package net.midanex.sdk.internal;

/**
 * Maps registration status codes to names for logging; 1 and 2 both mean registered, and any code
 * not listed gives null.
 */
public final class RegistrationStatusNames {
	public static String nameOf(int status) {
		switch( status ) {
			case 0:
				return "NOT_REGISTERED";
			case 1:
			case 2:
				return "REGISTERED";
		}

		return null;
	}
}
