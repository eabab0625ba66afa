package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.scenario.Scenario;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import net.midanex.sdk.StubEngine;

/** What the peer asks for on the data channel, and what the call screen answers. */
@RunWith(RobolectricTestRunner.class)
public class RemoteActionTest extends CallCase {

    @Test
    public void annotationsAndFlashActOnTheViews() {
        openCall();
        MyVideoConsumerView consumer = screen.findViewById(R.id.universal_consumer_view);
        until("a remote frame", () -> consumer.getBitmap() != null);
        // Stroke 5: a text command (T, not drawn here), then a line across the remote video.
        fromPeer("@05T3L0_500L1000_500C72FF00");
        until("the line drawn", () -> drawn(consumer).contains("Path"));
        fromPeer("@0*D");
        until("the drawing erased", () -> !drawn(consumer).contains("Path"));

        MyVideoProducerCameraView camera = screen.findViewById(R.id.universal_video_producer_camera);
        surfaceReady(camera);
        fromPeer("RTCCSTARTLIGHT");
        awaitSent("RTCCSTARTEDLIGHT");
    }

    /**
     * On a device the picture comes on the looper of the thread that opened the camera (the
     * producer's sender thread); Robolectric's camera would call back at once, on the main thread.
     */
    @Implements(Camera.class)
    public static class CameraOnItsLooper extends ShadowCamera {
        private final Handler opener = new Handler(Looper.myLooper());

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            opener.post(() -> super.takePicture(shutter, raw, jpeg));
        }
    }

    @Test
    @Config(shadows = CameraOnItsLooper.class)
    public void uhdPictureReachesTheAgentAsAThumbnailThenIsSaved() throws Exception {
        openCall();
        MyVideoProducerCameraView camera = screen.findViewById(R.id.universal_video_producer_camera);
        surfaceReady(camera);
        until("video sent", () -> call.getVideo().isSending() && camera.getPreviewSize() != null);
        fromPeer("RTCC_UHD_SAVE");
        String id = new JSONObject(awaitSent("RTCC_UHD_SAVED").substring(14)).getString("id");
        assertFalse(sentInBand().toString(), sentInBand().stream().anyMatch(p -> p.startsWith("RTCC_UHD_FAILED")));
        byte[] thumbnail = StubEngine.peerThumbnail(id);
        assertNotNull(BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length));
    }

    /** What the view's snapshot has drawn over the frame (Robolectric records the operations). */
    private static String drawn(MyVideoConsumerView view) {
        return shadowOf(view.snapshot()).getDescription();
    }

    @Test
    public void stateAndDeviceStatusRequestsAreAnswered() throws Exception {
        openCall();
        fromPeer("RTCCGETSTATE");
        JSONObject state = new JSONObject(awaitSent("RTCCSTATE").substring(9));
        assertEquals("guest", state.getString("role"));
        assertTrue(state.getJSONObject("camera").getBoolean("started"));
        fromPeer("RTCCGETSTATUS");
        assertEquals("guest01", new JSONObject(awaitSent("RTCCSTATUS").substring(10))
                .getJSONObject("user").getString("uid"));
    }

    @Test
    public void capabilityAndRoleSwitchRepliesReachThePeer() throws Exception {
        openCall();
        fromPeer("RTCC_CAPABILITIES_REQUEST{\"id\":\"c1\"}");
        JSONObject caps = new JSONObject(awaitSent("RTCC_CAPABILITIES_RESPONSE").substring(26));
        assertEquals("c1", caps.getString("requestId"));

        // The agent turns the guest into an attendee, then asks it to take the role back: denied.
        fromPeer("RTCC_SWITCHED{}");
        until("the attendee role", () -> CallContext.current().params.getRole() == CallContext.Role.ATTENDEE);
        assertTrue(Scenario.enabled);
        fromPeer("RTCC_SWITCH_REQUEST{\"id\":\"s1\",\"uid\":\"guest01\"}");
        until("the switch dialog", () -> screen.getSupportFragmentManager().getFragments().size() > 0);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("s1", new JSONObject(awaitSent("RTCC_SWITCH_DECLINE").substring(19)).getString("requestId"));
    }
}
