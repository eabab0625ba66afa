package com.lanmezo.universal.internal.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Log;
import android.view.TextureView;

import androidx.appcompat.app.AlertDialog;

import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.scenario.steps.CallStep;
import com.lanmezo.universal.ui.UniversalDeeplinkReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.StubEngine;
import net.midanex.sdk.camera.Logger;

/**
 * A guest opens the direct-call link of reference "ref-direct"; the agent agent01 calls back, the
 * call step accepts and the call goes ACTIVE on the engine stand-in: the call screen it launches is
 * {@link #screen}.
 */
public abstract class CallCase extends AppCase {

    protected CallActivity screen;
    protected Call call;

    @Before
    public void debugLog() {
        // What the app sends in band is read from the SDK's debug log.
        Logger.setDebugLevel();
    }

    @After
    public void quiet() {
        Logger.setWarnLevel();
    }

    /**
     * Ends the call and waits for the camera's own thread to end: its stop posts to the main
     * looper, which the next test's start would otherwise run, with no application to call.
     */
    @After
    public void endCall() {
        if (call != null && call.getStatus() != Call.CallStatus.ENDED) {
            call.hangup();
        }
        until("the camera's thread to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("SenderHandlerThread")));
        idle();
    }

    /** Opens the call screen of an ACTIVE call, as the call step launches it. */
    protected void openCall() {
        Robolectric.buildActivity(UniversalDeeplinkReceiver.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://call.vendor.example/call/ref-direct?calleeid=agent01&uid=guest01"))).setup();
        until("the call step", () -> Universal.getScenarioManager().getCurrentStep() instanceof CallStep);
        StubEngine.incomingCall("agent01");
        until("the call screen", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(CallActivity.class.getName())) {
                screen = Robolectric.buildActivity(CallActivity.class, next).setup().get();
            }
            return screen != null;
        });
        call = Rtcc.instance().call().getCall();
    }

    /** The view's surface comes up, as the system's drawing makes it. */
    protected static void surfaceReady(TextureView view) {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
    }

    /** The peer sends this payload in band. */
    protected static void fromPeer(String payload) {
        StubEngine.remoteData(null, payload.getBytes());
    }

    /** Waits for the app to send, in band, a payload that starts with the prefix; returns it. */
    protected static String awaitSent(String prefix) {
        final String[] found = new String[1];
        until("the app to send " + prefix, () -> {
            for (String payload : sentInBand()) {
                if (payload.startsWith(prefix)) {
                    found[0] = payload;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The peer asks the guest to pick a media (action), a gallery app answers GET_CONTENT for the
     * type, and the user picks the file.
     */
    protected void pickFromGallery(String action, String type, Uri picked) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        fromPeer(action);
        answer(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Waits for the screen to start an activity for a result like the intent, and answers it. */
    protected void answer(Intent like, int resultCode, Intent data) {
        final ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        until(like + " asked", () -> (asked[0] = shadowOf(screen).getNextStartedActivityForResult()) != null
                && asked[0].intent.filterEquals(like));
        shadowOf(screen).receiveResult(asked[0].intent, resultCode, data);
    }

    /** Clicks a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    protected static void answerDialog(int which) {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        idle();
    }

    /** The in-band payloads the app has sent so far. */
    protected static List<String> sentInBand() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DATA_CHANNEL")) {
            if (item.type == Log.DEBUG && item.msg.startsWith("sendInBand(payload=")) {
                sent.add(item.msg.substring(19, item.msg.length() - 1));
            }
        }
        return sent;
    }
}
