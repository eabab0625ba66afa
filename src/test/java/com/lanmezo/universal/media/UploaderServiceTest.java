/*
 * Robolectric tests of the upload queue. Pictures saved during a guest's call are queued, and
 * firing the next scheduled alarm starts UploaderService once the call has ended. The test then
 * reads what the backend received: groups, pictures, their links and blobs. It also checks upload
 * status events and the summary notification. A picture whose context has no case report reference
 * fails without stopping the other upload.
 */
package com.lanmezo.universal.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The pictures queued for the cloud go up through the alarm, UploadReceiver and UploaderService. */
@RunWith(RobolectricTestRunner.class)
public class UploaderServiceTest extends MediaCase {

    /**
     * Coordinates 0,0 are passed here, since these tests check neither position.
     */
    private Metadata picture(CallContext guest) {
        return Metadata.create(call, guest, "case-5", Metadata.Origin.CAMERA, guest.usecase,
                guest.usecase.getSavePicture(), 0, 0);
    }

    /** Fires the alarm the saved pictures scheduled; returns the uploader it started, or null. */
    private UploaderService fireAlarm() {
        // Fires the next scheduled alarm and idles the main looper so the receiver runs. The next
        // started service, if there is one, is built and created.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        android.content.Intent start = shadowOf(app).getNextStartedService();
        return start == null ? null : Robolectric.buildService(UploaderService.class, start).create().get();
    }

    /**
     * The uploader is done once it has stopped itself, and by then the queue must be empty.
     */
    private void uploaded(UploaderService uploader) {
        until("the uploader to finish", () -> shadowOf(uploader).isStoppedBySelf());
        assertTrue(Universal.getMediaManager().getPendingItems().isEmpty());
    }

    @Test
    public void alarmAfterTheCallUploadsTheQueue() throws Exception {
        CallContext guest = guest("ref-code", true);
        startCall();
        // The first picture's bytes are kept so they can be compared with what the backend stored.
        byte[] image = Files.readAllBytes(save(picture(guest)).getImage().toPath());
        // An alarm fired while the call is active starts no uploader.
        assertNull("no upload during the call", fireAlarm());
        save(picture(guest));
        // Ends the call and disconnects at this point. The later @After run finds no call left to
        // hang up.
        hangUp();
        uploaded(fireAlarm());

        // Both pictures go up in one group whose count is 2 and whose reference is the guest's.
        List<Map<String, Object>> groups = backend.data().all("upload-picture-groups");
        assertEquals(1, groups.size());
        Map<?, ?> group = (Map<?, ?>) groups.get(0).get("attributes");
        assertEquals(2, ((Number) group.get("count")).intValue());
        assertEquals("ref-code", group.get("reference"));
        List<Map<String, Object>> pictures = backend.data().all("upload-pictures");
        assertEquals(2, pictures.size());
        // Each uploaded picture points to the group through relationships.group.data.id.
        assertEquals(groups.get(0).get("id"), ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) pictures.get(0)
                .get("relationships")).get("group")).get("data")).get("id"));
        byte[] first = backend.data().blob("upload-pictures", (String) pictures.get(0).get("id"));
        byte[] second = backend.data().blob("upload-pictures", (String) pictures.get(1).get("id"));
        // The upload order is not fixed, so the first image may match either stored blob.
        assertTrue(Arrays.equals(image, first) || Arrays.equals(image, second));
        await(UploadStatusEvent.class, e -> e.getStatus() == UploadStatusEvent.Status.SUCCESS);
        await(UploadStatusEvent.class, e -> e.getStatus() == UploadStatusEvent.Status.SUCCESS);

        String done = app.getString(R.string.universal_media_uploader_notification_succeeded_title);
        // The summary notification must carry the success title and a subtext that starts with the
        // count, "2 • ".
        boolean shown = false;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            shown |= done.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)).startsWith("2 • ");
        }
        assertTrue("summary notification", shown);
    }

    @Test
    public void failedUploadDoesNotStallTheQueue() {
        // false leaves the guest link unset, so this context lacks the case report reference.
        CallContext noReport = guest("ref-code", false);
        CallContext guest = guest("ref-code", true);
        startCall();
        save(picture(noReport));
        save(picture(guest));
        hangUp();
        // The uploader still finishes and empties the queue although one picture fails.
        uploaded(fireAlarm());

        // The picture without a reference fails, the other one is uploaded, in either order.
        await(UploadStatusEvent.class, e -> e.getStatus() == UploadStatusEvent.Status.FAILURE);
        // Only the picture that has a reference reaches the backend.
        assertEquals(1, backend.data().all("upload-pictures").size());
    }
}
