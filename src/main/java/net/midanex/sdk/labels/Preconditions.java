/*
 * Offers guard checks over a call, a meeting point, an Rtcc instance, a user, media sizes and
 * Android permissions. Most checks log a warning through the supplied Logger and return false
 * rather than throwing, which leaves the decision to abort with the caller. requirePermissions is
 * the exception: it logs an error, shows a Toast and throws an IllegalStateException built by
 * ExceptionFactory. Status checks compare with ==, and their warnings name both the expected and
 * the actual value.
 */
package net.midanex.sdk.labels;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

import net.midanex.sdk.Call;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.ParticipantManager;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.Permission;

public final class Preconditions {
	/**
	 * Checks a Call reference passed in directly, whereas requireCallExists looks the call up
	 * through Rtcc; both log the same warning.
	 */
	public static boolean requireCallPresent(Logger log, Call call) {
		if( call != null ) {
			return true;
		}
		log.warn("Precondition: A [call] must exist");
		return false;
	}

	/**
	 * Reads the current call via rtcc.call().getCall(), so rtcc must be non-null; requireRtcc can
	 * check that first.
	 */
	public static boolean requireCallExists(Logger log, Rtcc rtcc) {
		if( rtcc.call().getCall() != null ) {
			return true;
		}
		log.warn("Precondition: A [call] must exist");
		return false;
	}

	/**
	 * Passes only on an exact status match; call must be non-null, so requireCallPresent has to
	 * pass before this runs.
	 */
	public static boolean requireCallStatus(Logger log, Call call, Call.CallStatus status) {
		Call.CallStatus actualStatus = call.getStatus();
		if( actualStatus == status ) {
			return true;
		}

		log.warnFormat("Precondition: The [call] must be [%s] but is [%s]", status, actualStatus);
		return false;
	}

	/**
	 * Accepts any of four statuses; passing the same status twice narrows the accepted set, and
	 * the warning still lists all four arguments.
	 */
	public static boolean requireCallStatusOneOf4(Logger log, Call call, Call.CallStatus status1, Call.CallStatus status2, Call.CallStatus status3, Call.CallStatus status4) {
		Call.CallStatus actualStatus = call.getStatus();
		if( (actualStatus == status1) || (actualStatus == status2) || (actualStatus == status3) || (actualStatus == status4) ) {
			return true;
		}
		log.warnFormat("Precondition: The [call] must be [%s] or [%s] or [%s] or [%s] but is [%s]", status1, status2, status3, status4, actualStatus);
		return false;
	}

	/**
	 * Admin rights are read from the local participant, so getLocalParticipant() must return a
	 * participant for this check to run.
	 */
	public static boolean requireAdmin(Logger log, ParticipantManager participantManager) {
		if( participantManager.getLocalParticipant().isAdmin() ) {
			return true;
		}
		log.warn("Precondition: User must be [admin] of this conference");
		return false;
	}

	public static boolean requireAttendee(Logger log, MeetingPoint meetingPoint) {
		if( meetingPoint.isAttendee() ) {
			return true;
		}
		log.warn("Precondition: User must be [attendee] of this MeetingPoint");
		return false;
	}

	/**
	 * Host is defined as not attendee, so requireHost and requireAttendee always give opposite
	 * results for the same meeting point.
	 */
	public static boolean requireHost(Logger log, MeetingPoint meetingPoint) {
		if( !meetingPoint.isAttendee() ) {
			return true;
		}
		log.warn("Precondition: User must be [host] of this MeetingPoint");
		return false;
	}

	/**
	 * Same shape as the call and Rtcc status checks, applied to MeetingPoint.getState();
	 * meetingPoint must be non-null.
	 */
	public static boolean requireMeetingPointStatusOneOf2(Logger log, MeetingPoint meetingPoint, MeetingPoint.MeetingPointState status1, MeetingPoint.MeetingPointState status2) {
		MeetingPoint.MeetingPointState actualStatus = meetingPoint.getState();
		if( (actualStatus == status1) || (actualStatus == status2) ) {
			return true;
		}
		log.warnFormat("Precondition: MeetingPoint status must be [%s] or [%s] but is [%s]", status1, status2, actualStatus);
		return false;
	}

	public static boolean requireMeetingPointStatusOneOf3(Logger log, MeetingPoint meetingPoint, MeetingPoint.MeetingPointState status1, MeetingPoint.MeetingPointState status2, MeetingPoint.MeetingPointState status3) {
		MeetingPoint.MeetingPointState actualStatus = meetingPoint.getState();
		if( (actualStatus == status1) || (actualStatus == status2) || (actualStatus == status3) ) {
			return true;
		}
		log.warnFormat("Precondition: MeetingPoint status must be [%s] or [%s] or [%s] but is [%s]", status1, status2, status3, actualStatus);
		return false;
	}

	/**
	 * Inverse of requireCallExists: it passes only while rtcc holds no call.
	 */
	public static boolean requireNoCall(Logger log, Rtcc rtcc) {
		if( rtcc.call().getCall() == null ) {
			return true;
		}
		log.warn("Precondition: A [call] must not exist");
		return false;
	}

	/**
	 * Collects every permission that is not granted rather than stopping at the first, so one
	 * message lists them all; an empty permissions array passes without effect.
	 */
	public static void requirePermissions(Logger logger, Context context, String info, Permission... permissions) {
		// Grant checks and the Toast use the application context, while getDescription still
		// receives the context passed in.
		Context appContext = context.getApplicationContext();

		StringBuilder sb = new StringBuilder();
		boolean errorFound = false;

		for( Permission permission : permissions ) {
			if( !permission.isGranted(appContext) ) {
				// Each missing permission gets its own line as "name: description"; for example,
				// two missing permissions add two lines after the colon that ends the message
				// text.
				sb.append("\n");
				sb.append(permission.getName());
				sb.append(": ");
				sb.append(permission.getDescription(context));
				errorFound = true;
			}
		}

		if( errorFound ) {
			String message = info + " requires the following permissions to be declared in [AndroidManifest.xml]:" + sb.toString();
			logger.error(message);
			// The Toast puts the message on screen as well as in the log before the throw aborts
			// the caller; makeText must run on a thread with a Looper, such as the main thread.
			Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
			throw ExceptionFactory.newIllegalState(message);
		}
	}

	/**
	 * Every other Rtcc check dereferences rtcc, so this null check has to pass before them.
	 */
	public static boolean requireRtcc(Logger log, Rtcc rtcc) {
		if( rtcc != null ) {
			return true;
		}
		log.warn("Precondition: Rtcc must not be null");
		return false;
	}

	public static boolean requireRtccStatus(Logger logger, Rtcc rtcc, Rtcc.Status status) {
		Rtcc.Status rtccStatus = rtcc.status();
		if( rtccStatus != status ) {
			logger.warnFormat("Precondition: Rtcc must be [%s] but is [%s]", status, rtccStatus);
			return false;
		}
		return true;
	}

	public static boolean requireRtccStatusOneOf2(Logger logger, Rtcc rtcc, Rtcc.Status status1, Rtcc.Status status2) {
		Rtcc.Status rtccStatus = rtcc.status();
		// Membership is a chain of == comparisons, so a null status argument matches only when
		// rtcc.status() is also null.
		boolean in = (rtccStatus == status1)
		             || (rtccStatus == status2);

		if( !in ) {
			logger.warnFormat("Precondition: Rtcc must be [%s] or [%s] but is [%s]", status1, status2, rtccStatus);
			return false;
		}
		return true;
	}

	public static boolean requireRtccStatusOneOf4(Logger logger, Rtcc rtcc, Rtcc.Status status1, Rtcc.Status status2, Rtcc.Status status3, Rtcc.Status status4) {
		Rtcc.Status rtccStatus = rtcc.status();
		boolean in = (rtccStatus == status1)
		             || (rtccStatus == status2)
		             || (rtccStatus == status3)
		             || (rtccStatus == status4);

		if( !in ) {
			logger.warnFormat("Precondition: Rtcc must be [%s] or [%s] or [%s] or [%s] but is [%s]", status1, status2, status3, status4, rtccStatus);
			return false;
		}
		return true;
	}

	/**
	 * Rejects a zero or negative side first, then caps the pixel area at 2073600; for example,
	 * 1920x1080 gives exactly 2073600 and passes, while 1920x1081 gives 2075520 and fails.
	 */
	public static boolean requireShareSize(Logger logger, int w, int h) {
		if( (w <= 0) || (h <= 0) ) {
			logger.warn(String.format(Locale.US, "Share size width and height must be > 0 but are [%dx%d]", w, h));
			return false;
		}
		else {
			int result = w * h;
			if( result > 2073600 ) {
				logger.warnFormat("Precondition: Share size must not be above [%d] but is [%d] (%dx%d)", 2073600, result, w, h);
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike most checks here, this one accepts a null user and reports it with a warning and
	 * false instead of dereferencing it.
	 */
	public static boolean requireRegistrationStatus(Logger logger, User user, User.RegistrationStatus status) {
		if( user == null ) {
			logger.warn("Precondition: User is null");
			return false;
		}
		User.RegistrationStatus registrationStatus = user.getStatus();
		if( registrationStatus != status ) {
			logger.warnFormat("Precondition: User registration status must be [%s] but is [%s]", status, registrationStatus);
			return false;
		}
		return true;
	}

	/**
	 * Same steps as requireShareSize with a lower cap of 921600 pixels; for example, 1280x720
	 * equals the cap and passes, while 1280x721 gives 922880 and fails.
	 */
	public static boolean requireVideoSize(Logger logger, int w, int h) {
		if( (w <= 0) || (h <= 0) ) {
			logger.warn(String.format(Locale.US, "Video size width and height must be > 0 but are [%dx%d]", w, h));
			return false;
		}
		else {
			int result = w * h;
			if( result > 921600 ) {
				logger.warnFormat("Precondition: Video size must not be above [%d] but is [%d] (%dx%d)", 921600, result, w, h);
				return false;
			}
		}
		return true;
	}
}
