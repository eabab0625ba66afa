/*
 * Checks the AR screen within a guest's call, using Robolectric. Each test except the last goes
 * through openArScreen: the deeplink receiver starts the guest's direct call, the call screen is
 * started, and once video is sent the peer's data-channel message starts AR. The tests then drive
 * the scene with frames and taps, feed it further peer messages, and check the local video, the
 * anchors and labels, the drawn pointer, the uploaded picture and the closing. The last test only
 * creates the screen under an older SDK level.
 */
package com.lanmezo.extras.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.ar.ArBridgeLoader;
import com.lanmezo.universal.ar.DistanceUnit;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.ui.UniversalDeeplinkReceiver;
import com.lanmezo.universal.util.AppUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.StubEngine;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * The AR screen in a guest's call, on the ARCore/Sceneform, engine and backend stand-ins: the
 * peer starts it over the data channel while the call screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ArActivityTest extends AppCase {

    /**
     * Set by openArScreen; tap and anchors read sceneView, so a test must open the screen before
     * using them.
     */
    private ActivityController<ArActivity> screen;
    private ArSceneView sceneView;

    /**
     * Adds each data channel acknowledgement to events, so openArScreen can await the
     * acknowledgement of the guest's request.
     */
    public class Recorder {
        @Subscribe
        public void on(DataChannelAckEvent e) {
            events.add(e);
        }
    }

    @Before
    public void record() throws ReflectiveOperationException {
        // The loader keeps its bridge in a static: this test's application makes it again.
        reset(ArBridgeLoader.class, "instance");
        // Registered before the test opens the call, because the acknowledgement arrives while
        // openArScreen runs.
        Universal.register(new Recorder());
    }

    @After
    public void hangUp() {
        // The test that only creates the screen under an older SDK level starts no call, so
        // nothing is hung up.
        if (call() != null) {
            StubEngine.remoteHangup();
            // Waits until no call is left, so the next test starts without one.
            until("the call's end", () -> call() == null);
        }
    }

    /** A guest's direct call, the call screen, then the peer starts AR in the unit given. */
    private void openArScreen(String unit) {
        Robolectric.buildActivity(UniversalDeeplinkReceiver.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://call.vendor.example/call/ref-direct?calleeid=agent01&uid=guest01"))).setup();
        // The agent gets the guest's request, then calls the guest.
        await(DataChannelAckEvent.class, e -> true);
        StubEngine.incomingCall("agent01");
        start(nextStarted(CallActivity.class));
        until("video sent", () -> call().getStatus() == Call.CallStatus.ACTIVE && call().getVideo().isSending());
        peer("RTCC_AR_START{\"unit\":\"" + unit + "\"}");
        // Robolectric does not launch a started activity by itself, so the screen is built from
        // the intent the call screen started.
        screen = Robolectric.buildActivity(ArActivity.class, nextStarted(ArActivity.class)).setup();
        sceneView = screen.get().findViewById(R.id.universal_ar_scene_view);
        frames(1);
    }

    private Intent nextStarted(Class<?> type) {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so intents for other classes are
        // dropped while polling; the one-element array lets the lambda hand back the match.
        until(type.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(type.getName()));
        return next[0];
    }

    private static Call call() {
        return Rtcc.instance().call().getCall();
    }

    /** The peer sends the message in the call. */
    private static void peer(String message) {
        StubEngine.remoteData(null, message.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the scene for that many frames (33 ms each). */
    private static void frames(int count) {
        // Advances the paused main looper by 33 ms per frame and runs what falls due; frames(10)
        // moves it 330 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33L * count));
    }

    /** Taps the scene at that fraction of its width and height. */
    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Fractions become pixels: on a 1000 by 2000 view, tap(0.25f, 0.75f) lands at (250, 1500).
        x *= sceneView.getWidth();
        y *= sceneView.getHeight();
        sceneView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down then up at the same point, 50 ms apart; the frame that follows lets the scene
        // handle the tap.
        sceneView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(1);
    }

    /** The anchors placed, in the scene, and the texts of the distance labels. */
    private List<Vector3> anchors(List<String> labels) {
        List<Vector3> anchors = new ArrayList<>();
        // Walks every node of the scene: anchor world positions are returned in the order visited,
        // and label texts are added to the caller's list.
        sceneView.getScene().callOnHierarchy(node -> {
            if (node instanceof ArAnchorNode) {
                anchors.add(node.getWorldPosition());
            }
            if (node instanceof DistanceLabel) {
                labels.add(((TextView) ((ViewRenderable) node.getRenderable()).getView()).getText().toString());
            }
        });
        return anchors;
    }

    private static int videoFramesSent() {
        ByteBuffer dump = Rtcc.instance().stats().dumpStats();
        // The stats dump is decoded as UTF-8 text, and the video_out counter is read from it; the
        // assertion fails when the counter is missing.
        Matcher m = Pattern.compile("video_out=(\\d+)").matcher(StandardCharsets.UTF_8.decode(dump));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void opensFromTheCallAndSendsTheSceneAsTheLocalVideo() {
        openArScreen("metric");
        // While the screen is open, the call's video producer must be the AR one.
        assertTrue(call().getVideo().getProducer() instanceof ArFrameProducer);
        int sent = videoFramesSent();
        frames(10);
        // The counter must grow after ten more frames, 330 ms on the looper.
        until("scene frames sent", () -> videoFramesSent() > sent);
    }

    @Test
    public void tapsPlaceAnchorsAndTheirDistanceShowsInTheUnitOfTheConfig() {
        openArScreen("imperial");
        tap(0.25f, 0.75f);
        tap(0.75f, 0.75f);
        List<String> labels = new ArrayList<>();
        List<Vector3> anchors = anchors(labels);
        // Two taps give two anchors, and the single label must read their distance formatted in
        // imperial units for the screen's locale.
        assertEquals(2, anchors.size());
        double distance = ArCoreUtils.distance(anchors.get(0), anchors.get(1));
        assertEquals(List.of(DistanceUnit.IMPERIAL.format(AppUtils.getLocale(screen.get()), distance)), labels);
    }

    @Test
    public void drawsThePointerThePeerSends() {
        openArScreen("metric");
        View drawing = screen.get().findViewById(R.id.universal_ar_drawing);
        // The bitmap has the drawing view's size, so the whole view is drawn onto it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(drawing.getWidth(), drawing.getHeight(), Bitmap.Config.ARGB_8888));
        ShadowCanvas drawn = shadowOf(canvas);
        // Its middle, in the peer's coordinates.
        peer("RTCCPTR7FFF7FFF");
        until("the pointer drawn", () -> {
            // The history is cleared before each draw, so only the latest draw is counted.
            drawn.resetCanvasHistory();
            drawing.draw(canvas);
            return drawn.getCirclePaintHistoryCount() > 0;
        });
        // Outline, fill, then the stroke in the peer's colour.
        assertEquals(3, drawn.getCirclePaintHistoryCount());
        // Index 2 is the third circle drawn.
        assertEquals(ContextCompat.getColor(app, R.color.universal_colorRemoteDrawing), drawn.getDrawnCircle(2).paint.getColor());
    }

    @Test
    public void savesThePictureWithTheAnchorPositions() throws InterruptedException {
        openArScreen("metric");
        tap(0.25f, 0.75f);
        tap(0.5f, 0.9f);
        List<Vector3> anchors = anchors(new ArrayList<>());
        peer("RTCC_AR_SAVE");
        until("the upload", () -> !backend.requests("POST", "v2/upload-pictures").isEmpty());
        // The uploaded body's attributes sit under data.attributes in the JSON of the first upload
        // request.
        Map<?, ?> attributes = (Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) backend.requests("POST", "v2/upload-pictures")
                .get(0).json()).get("data")).get("attributes");
        // The picture is filed under the current call's room name.
        assertEquals(CallContext.current().getRoomName(), attributes.get("case-id"));
        List<?> measures = (List<?>) attributes.get("measures");
        assertEquals(2, measures.size());
        // Each measure must match the anchor at the same position, within 1e-6 on each axis.
        for (int i = 0; i < 2; i++) {
            Map<?, ?> measure = (Map<?, ?>) measures.get(i);
            assertEquals(anchors.get(i).x, ((Number) measure.get("x")).floatValue(), 1e-6);
            assertEquals(anchors.get(i).y, ((Number) measure.get("y")).floatValue(), 1e-6);
            assertEquals(anchors.get(i).z, ((Number) measure.get("z")).floatValue(), 1e-6);
        }
        assertTrue(((String) attributes.get("content")).length() > 0);
    }

    @Test
    public void closesWhenThePeerStopsAndGivesTheVideoBack() {
        openArScreen("metric");
        tap(0.25f, 0.75f);
        peer("RTCC_AR_STOP");
        until("finishing", () -> screen.get().isFinishing());
        // The controller runs pause, stop and destroy as Android would for a finishing screen, and
        // the frames let queued work run.
        screen.pause().stop().destroy();
        frames(3);
        assertFalse(call().getVideo().getProducer() instanceof ArFrameProducer);
        // Destroying the screen leaves no anchor in the scene.
        assertTrue(anchors(new ArrayList<>()).isEmpty());
    }

    @Test
    public void closesAtOnceBelowAndroid7() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to M, below N; the finally block restores it even when the assertion
        // fails, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            // Only create runs, with no intent, since the screen finishes there.
            ActivityController<ArActivity> old = Robolectric.buildActivity(ArActivity.class).create();
            assertTrue(old.get().isFinishing());
            // As Android does for an activity finished in onCreate.
            old.destroy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
