/*
 * Robolectric tests drive an offline upload by hand, from the push or a direct start to the
 * finished session on the backend stub. A push handled by FcmListenerService posts a notification,
 * and its content intent opens OfflineMediaActivity. The files picked there start
 * OfflineMediaService. deliver() takes a started-service intent and feeds it, with a rising start
 * id, to one service instance that is built on first use. Each start and each notification press
 * therefore reaches the running upload until a test clears the field. Progress is read from
 * MediaOptions events through await. Results are read from the stub's sessions, media records and
 * stored blobs.
 */
package com.lanmezo.universal.media.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.lanmezo.isoplexis.offline.OfflineMediaActivity;
import com.lanmezo.universal.R;
import com.lanmezo.universal.fcm.FcmListenerService;
import com.lanmezo.universal.internal.ui.NotificationChannelType;
import com.lanmezo.universal.media.MediaCase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** An agent's offline upload: the push, the file picker, the session and its files. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMediaTest extends MediaCase {

    /**
     * Built by the first deliver() of a run; tests set it to null before a second run so a fresh
     * service is built, since the previous one has stopped itself.
     */
    private ServiceController<OfflineMediaService> service;
    /**
     * Start id for onStartCommand; the pre-increment gives 1 on the first delivery, and it is not
     * reset when the service is cleared, so ids keep rising within a test.
     */
    private int starts;

    /**
     * Writes "content of " plus the name into the app's files directory, so the blob check can
     * compare exact bytes; reusing a name overwrites the earlier file.
     */
    private Uri file(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    /**
     * Hands the service the intent the app started it with last. The looper is not run here, so a
     * backend answer waits until the test does: a press always comes before it.
     */
    private void deliver() {
        // Consumes one started-service intent, so every start or press must be followed by exactly
        // one deliver() for the queue and the service to stay in step.
        Intent start = shadowOf(app).getNextStartedService();
        // Later calls reuse the created service, so a pause, resume or cancel lands on the upload
        // already in progress rather than on a new one.
        if (service == null) {
            service = Robolectric.buildService(OfflineMediaService.class, start).create();
        }
        // Called directly instead of through the controller so that this test chooses the start
        // id.
        service.get().onStartCommand(start, 0, ++starts);
    }

    /**
     * Looks the notification up by the channel's id resource used as the notification id; a repost
     * under that id replaces it, so this returns the latest state.
     */
    private Notification shown() {
        return shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationChannelType.OFFLINE_MEDIA_UPLOADER.getChannelIdRes());
    }

    /** Presses an action of the service's notification (its receiver runs at once, no looper turn). */
    private void press(int action) {
        // The action's PendingIntent is unwrapped to its saved intent; in these tests index 0
        // toggles pause and resume and index 1 cancels.
        Intent pressed = shadowOf(shown().actions[action].actionIntent).getSavedIntent();
        // The receiver is invoked directly, and the service start it makes is what the following
        // deliver() hands over.
        new OfflineMediaService.OfflineNotificationActionReceiver().onReceive(app, pressed);
        deliver();
    }

    /**
     * Waits for a MediaOptions event with this running flag and index; in the first test (true,1),
     * (true,2), (false,2) mark each of the two files and then the end.
     */
    private MediaOptions progress(boolean running, int index) {
        return await(MediaOptions.class, e -> e.isRunning() == running && e.getIndex() == index);
    }

    @Test
    public void pushedRequestUploadsThePickedFiles() throws Exception {
        registerAgent();
        // The push extras carry the usecase, reference and objId that reappear in the session
        // attributes checked below.
        Robolectric.buildService(FcmListenerService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("feature", "upload_file").putExtra("title", "Claim").putExtra("text", "Send the photos")
                .putExtra("usecase", "1").putExtra("reference", "C-0001").putExtra("objId", "car-7"))
                .create().startCommand(0, 1);
        Notification push = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent open = shadowOf(push.contentIntent).getSavedIntent();
        // setup() runs the activity through its lifecycle, and it immediately asks for content
        // through a result request.
        Activity picker = Robolectric.buildActivity(OfflineMediaActivity.class, open).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Intent picked = new Intent();
        // a.jpg is added before b.pdf, which is why the first media record is named "1" and holds
        // a.jpg's bytes.
        ClipData files = ClipData.newRawUri("files", file("a.jpg"));
        files.addItem(new ClipData.Item(file("b.pdf")));
        picked.setClipData(files);
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertTrue(picker.isFinishing());

        // The picker's result started the service; this delivery begins the upload.
        deliver();
        progress(true, 1);
        progress(true, 2);
        progress(false, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Map<String, Object> session = backend.data().all("offlineMediaSessions").get(0);
        Map<?, ?> attributes = (Map<?, ?>) session.get("attributes");
        assertEquals(Arrays.asList("C-0001", "car-7", 2), Arrays.asList(attributes.get("reference"),
                attributes.get("objId"), ((Number) attributes.get("filesCount")).intValue()));
        List<Map<String, Object>> media = backend.data().all("offline-media");
        assertEquals(2, media.size());
        assertEquals("1", media.get(0).get("name"));
        assertArrayEquals("content of a.jpg".getBytes(StandardCharsets.UTF_8),
                backend.data().blob("offline-media", (String) media.get(0).get("id")));
    }

    @Test
    public void notificationPausesResumesAndCancels() throws Exception {
        registerAgent();
        ArrayList<String> uris = new ArrayList<>(Arrays.asList(file("a.jpg").toString(), file("b.jpg").toString()));
        // Direct start with usecase "1", a reference and a null objId, bypassing the push and the
        // picker.
        OfflineMediaService.start(app, "1", "C-0002", null, uris);
        deliver();
        // Pressed before the looper runs, so the pause reaches the service before any backend
        // answer.
        press(0);
        // Paused before the first file is sent: the session waits, offering to resume.
        progress(true, 1);
        assertEquals(app.getString(R.string.universal_offline_media_uploader_notification_paused_title),
                shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The second press resumes, and both files go up, giving two media records.
        press(0);
        progress(false, 2);
        assertEquals(2, backend.data().all("offline-media").size());

        service = null;
        OfflineMediaService.start(app, "1", "C-0003", null, uris);
        deliver();
        press(0);
        progress(true, 1);
        // Cancelling while paused ends at index 1 and adds no media, so the count stays at the two
        // from the first run.
        press(1);
        progress(false, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(2, backend.data().all("offline-media").size());
    }

    @Test
    public void aNewStartOrACancelEndsTheUploadInFlight() throws Exception {
        registerAgent();
        ArrayList<String> uris = new ArrayList<>(Arrays.asList(file("a.jpg").toString(), file("b.jpg").toString()));
        OfflineMediaService.start(app, "1", "C-0004", null, uris);
        deliver();
        // Paused until the session is there, then resumed: a.jpg is on its way (its answer waits
        // for the looper) when the upload starts again, for c.jpg alone.
        press(0);
        progress(true, 1);
        press(0);
        // This start arrives while a.jpg is in flight; the run ends after the single file c.jpg.
        OfflineMediaService.start(app, "1", "C-0005", null, new ArrayList<>(Arrays.asList(file("c.jpg").toString())));
        deliver();
        progress(false, 1);

        // The same, and then a cancel.
        service = null;
        OfflineMediaService.start(app, "1", "C-0006", null, uris);
        deliver();
        press(0);
        progress(true, 1);
        press(0);
        press(1);
        progress(false, 1);
        // About half a second of idle turns lets late answers for a.jpg arrive, so a stray move to
        // b.jpg would show up as an extra event.
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
        // Neither answer to a.jpg moved on to b.jpg, and each upload ended once.
        assertEquals(Arrays.asList(true, true, false, true, false), events.stream().filter(e -> e instanceof MediaOptions)
                .map(e -> ((MediaOptions) e).isRunning()).collect(Collectors.toList()));

        // A sticky restart brings no intent: there is nothing to resume.
        OfflineMediaService restarted = Robolectric.buildService(OfflineMediaService.class).create().get();
        // With a null intent the service returns START_NOT_STICKY and stops itself.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
