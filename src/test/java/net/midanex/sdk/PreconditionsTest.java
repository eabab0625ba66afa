/*
 * Checks the static Preconditions rules directly, without starting the SDK. Size and presence
 * checks return false rather than throwing, while requirePermissions throws and names each missing
 * permission. The role and state checks run on meeting points made by a MeetingPointModule built
 * with a null first argument and the default hooks.
 */
package net.midanex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.Permission;
import net.midanex.sdk.labels.Preconditions;

/** The SDK's precondition rules, and the meeting point roles they check. */
@RunWith(RobolectricTestRunner.class)
public class PreconditionsTest {

    private static final Logger LOG = Logger.getLogger(Logger.Category.TEST);
    private static final String MPID = "abcdefghij0123456789ABCDEFGHIJ";

    @Test
    public void sizeLimitsAreInclusiveAndRejectEmptySizes() {
        // Both limits are inclusive: 1280x720 and 1920x1080 pass, one pixel more in either
        // dimension fails, and a zero or negative side fails.
        assertTrue(Preconditions.requireVideoSize(LOG, 1280, 720));
        assertFalse(Preconditions.requireVideoSize(LOG, 1281, 720));
        assertFalse(Preconditions.requireVideoSize(LOG, 0, 720));
        assertTrue(Preconditions.requireShareSize(LOG, 1920, 1080));
        assertFalse(Preconditions.requireShareSize(LOG, 1920, 1081));
        assertFalse(Preconditions.requireShareSize(LOG, 640, -1));
        // A missing call or user gives false.
        assertFalse(Preconditions.requireCallPresent(LOG, null));
        assertFalse(Preconditions.requireRegistrationStatus(LOG, null, User.RegistrationStatus.REGISTERED));
    }

    @Test
    public void missingPermissionsThrowAndNameEachOne() {
        Application app = RuntimeEnvironment.getApplication();
        // RECORD_AUDIO is granted and CAMERA and BLUETOOTH are denied, so the first call passes
        // and the second throws.
        shadowOf(app).grantPermissions(Permission.RECORD_AUDIO.getName());
        shadowOf(app).denyPermissions(Permission.CAMERA.getName(), Permission.BLUETOOTH.getName());
        Preconditions.requirePermissions(LOG, app, "Test", Permission.RECORD_AUDIO);
        try {
            Preconditions.requirePermissions(LOG, app, "Test", Permission.RECORD_AUDIO, Permission.CAMERA, Permission.BLUETOOTH);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains(Permission.CAMERA.getName()));
            assertTrue(e.getMessage().contains(Permission.BLUETOOTH.getName()));
            // The message lists only the denied permissions.
            assertFalse(e.getMessage().contains(Permission.RECORD_AUDIO.getName()));
        }
    }

    @Test
    public void hostAndAttendeePointsPassOnlyTheirOwnRoleCheck() {
        MeetingPointModule module = new MeetingPointModule(null, MeetingPointModule.MeetingPointHooks.DEFAULT);
        MeetingPoint host = module.asHost(MPID);
        assertTrue(host.isHost());
        assertTrue(Preconditions.requireHost(LOG, host));
        assertFalse(Preconditions.requireAttendee(LOG, host));

        // The same mpid asked for as attendee is the same point, now in the other role.
        MeetingPoint attendee = module.asAttendee(MPID);
        // asAttendee returns the object asHost made and switches its role in place.
        assertSame(host, attendee);
        assertFalse(attendee.isHost());
        assertTrue(Preconditions.requireAttendee(LOG, attendee));
        assertFalse(Preconditions.requireHost(LOG, attendee));
        // A new point is in CREATED, so a set holding CREATED passes and one without it fails.
        assertTrue(Preconditions.requireMeetingPointStatusOneOf2(LOG, attendee,
                MeetingPoint.MeetingPointState.CREATED, MeetingPoint.MeetingPointState.HOSTED));
        assertFalse(Preconditions.requireMeetingPointStatusOneOf2(LOG, attendee,
                MeetingPoint.MeetingPointState.STOPPED, MeetingPoint.MeetingPointState.HOSTED));
        try {
            // A five-character id is rejected while the 30-character MPID is accepted, and the
            // rejected id is not added to meetingPoints.
            module.asHost("short");
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(1, module.meetingPoints.size());
        }
    }
}
