/*
 * Exercises the dialogs the call screen opens on network loss and on peer requests. Each test
 * opens a call, triggers the event through StubEngine or fromPeer, gets the dialog by its fragment
 * tag with dialog(), clicks or lets time pass, and then checks the call, the video, the media
 * session or the app's in-band reply. install() registers an activity in the package manager so a
 * media request has an app to resolve to. pick() answers the share-content list, and askedFor()
 * reads the activity the screen then started for a result. Countdown timing rests on ShadowLooper
 * advancing the main looper's clock.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.midanex.sdk.Call;
import net.midanex.sdk.StubEngine;

/** The dialogs of the call screen, each opened as the call reaches it. */
@RunWith(RobolectricTestRunner.class)
public class CallDialogsTest extends CallCase {

    private AlertDialog dialog(String tag) {
        // The one-element array lets the lambda record the fragment it found, since lambdas only
        // capture effectively final locals.
        final DialogFragment[] fragment = new DialogFragment[1];
        until(tag, () -> (fragment[0] = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && fragment[0].getDialog() != null && fragment[0].getDialog().isShowing());
        // Another 100 ms of main-looper time lets tasks posted as the dialog appeared run before
        // the caller reads its views.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The cast assumes the fragment builds an androidx AlertDialog; any other dialog type
        // throws ClassCastException.
        return (AlertDialog) fragment[0].getDialog();
    }

    private static int secondsIn(TextView message) {
        // Every non-digit is stripped and the rest is parsed, so a message such as "Hanging up in
        // 29 s" gives 29; the message must hold exactly one number.
        return Integer.parseInt(message.getText().toString().replaceAll("\\D", ""));
    }

    @Test
    public void lostNetworkCountsDownThenHangsUp() {
        openCall();
        StubEngine.network(false);
        AlertDialog lost = dialog("NetworkLostDialog");
        TextView message = lost.findViewById(R.id.universal_network_lost_message);
        // The provider's 30 s dead-party timeout, counted down each second.
        assertTrue(message.getText().toString(), secondsIn(message) >= 29);
        // After 12 of the 30 seconds, about 18 should remain. The tolerance of one covers where
        // within a second the tick landed.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertTrue(message.getText().toString(), Math.abs(secondsIn(message) - 18) <= 1);
        // The remaining 18 s reach the timeout, after which the call ends and the dialog is gone.
        ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
        until("the call ends", () -> call.getStatus() == Call.CallStatus.ENDED);
        assertFalse(lost.isShowing());
    }

    @Test
    public void networkBackClosesTheCountdown() {
        openCall();
        StubEngine.network(false);
        AlertDialog lost = dialog("NetworkLostDialog");
        StubEngine.network(true);
        until("the dialog closes", () -> !lost.isShowing());
        // Idling 40 s, past the 30 s timeout, shows that the countdown stopped rather than only
        // hid, because the call is still ACTIVE.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertEquals(Call.CallStatus.ACTIVE, call.getStatus());
    }

    @Test
    public void agentAsksForTheCameraAndTheGuestAccepts() {
        openCall();
        until("video sends", () -> call.getVideo().isSending());
        // Video is turned off first, so the start request has a stopped camera to ask about and
        // opens the activation dialog.
        fromPeer("RTCCSTOPCAMERA");
        until("video stops", () -> !call.getVideo().isSending());
        fromPeer("RTCCSTARTCAMERA");
        AlertDialog dialog = dialog("ActivateDialogFragment");
        assertEquals("hf_use_description|Accept", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getContentDescription());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("video sends", () -> call.getVideo().isSending());
    }

    @Test
    public void agentAsksToUnmuteAndTheGuestAccepts() {
        openCall();
        fromPeer("RTCCSTARTMUTE");
        // The mute is confirmed in band before the unmute request, so the dialog that follows
        // finds the microphone muted.
        awaitSent("RTCCSTARTEDMUTE");
        fromPeer("RTCCSTOPMUTE");
        dialog("ActivateDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSent("RTCCSTOPPEDMUTE");
        assertFalse(call.getMediaSession().isRecorderMuted());
    }

    @Test
    public void agentAsksForTheFrontCamera() {
        openCall();
        // The switch can only be checked once the camera view is the call's video producer.
        until("the camera", () -> call.getVideo().getProducer() instanceof MyVideoProducerCameraView);
        fromPeer("RTCCSETCAMERAFRONT");
        dialog("CameraSwitchDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the front camera", () -> ((MyVideoProducerCameraView) call.getVideo().getProducer()).getSource().isFront());
    }

    @Test
    public void agentAsksForTheScreenWithoutOverlayPermission() {
        openCall();
        fromPeer("RTCCSTARTSCREENCAST");
        dialog("ScreenShareDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back from the settings screen, still without the permission.
        answer(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName())), 0, null);
        awaitSent("RTCCSCREENCAST1");
    }

    /** An app answers the intent filter (with the default category, as resolveActivity needs). */
    private void install(String action, String type) throws Exception {
        // The component name is built from the action's hash, so activities installed for
        // different actions get distinct names.
        ComponentName app = new ComponentName("com.example.media", "com.example.media." + action.hashCode());
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        // With no type, the filter matches only intents that carry no MIME type, as the image
        // capture intent does.
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private Intent askedFor(String action) {
        Intent asked;
        // Activities started for other actions are skipped. Once none is left,
        // getNextStartedActivityForResult returns null and reading .intent fails the test with a
        // NullPointerException instead of waiting.
        do {
            asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!action.equals(asked.getAction()));
        return asked;
    }

    private void pick(int item) {
        fromPeer("RTCCSTARTPICTURE");
        awaitSent("RTCCSELECTINGMEDIA");
        // The item index follows the list order of the dialog: the photo test picks 0 and the
        // video test picks 2.
        dialog("ShareContentDialog").getListView().performItemClick(null, item, item);
        // One second of looper time lets work posted by the click run before the caller checks
        // what was sent and started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void photoIsTakenIntoTheAppsOwnFile() throws Exception {
        install(MediaStore.ACTION_IMAGE_CAPTURE, null);
        openCall();
        pick(0);
        awaitSent("RTCCSELECTINGPHOTO");
        Uri output = askedFor(MediaStore.ACTION_IMAGE_CAPTURE).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The regex drops everything after the last slash, so only the folder of the output URI is
        // compared and the file name is not checked.
        assertEquals("content://com.lanmezo.isoplexis.universalfileprovider/universal/snapshots/", output.toString().replaceAll("[^/]*$", ""));
    }

    @Test
    public void videoIsPickedFromTheGallery() throws Exception {
        install(Intent.ACTION_GET_CONTENT, "video/*");
        openCall();
        pick(2);
        awaitSent("RTCCSELECTINGVIDEO");
        // The gallery request carries the video MIME type that the installed filter was given.
        assertEquals("video/*", askedFor(Intent.ACTION_GET_CONTENT).getType());
    }
}
