/*
 * Checks the call screen of an active call: the remote video and local camera it shows, its bars,
 * a gallery video taking the camera's place, and the buttons of the local bar. Every test except
 * one opens a call first; that one builds the activity with no call step and expects it to finish
 * during setup. click() finds a local bar button by its CallButton type and fails the test if none
 * has it. tap() sends a down and an up event to the screen. Both helpers idle the looper
 * afterwards, and the SDK's effects are read back from the Call object.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import net.midanex.sdk.Call;
import net.midanex.sdk.VideoModule;

/** The call screen of an ACTIVE call: what it shows, and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest extends CallCase {

    @Test
    public void showsRemoteVideoLocalCameraAndBars() {
        openCall();
        MyVideoConsumerView consumer = screen.findViewById(R.id.universal_consumer_view);
        // The test waits for the consumer view to hold a frame from the remote side before
        // checking that it is visible.
        until("a remote frame", () -> consumer.getBitmap() != null);
        assertEquals(View.VISIBLE, consumer.getVisibility());

        MyVideoProducerCameraView camera = screen.findViewById(R.id.universal_video_producer_camera);
        // The camera view itself, the same instance, is the call's video producer.
        assertSame(camera, call.getVideo().getProducer());
        // The preview size only appears after the view's surface is reported available, here with
        // a 480x640 texture.
        surfaceReady(camera);
        until("the camera preview", () -> camera.getPreviewSize() != null);
        // No USB camera can be attached here (the UVC preview needs one): the phone's camera stays.
        fromPeer("RTCCUSBCAMERAENABLE");
        awaitSent("RTCCUSBCAMERAENABLED");
        assertSame(camera, call.getVideo().getProducer());
        assertEquals(View.GONE, screen.findViewById(R.id.universal_video_producer_uvc).getVisibility());

        ViewGroup local = screen.findViewById(R.id.universal_call_local_bar);
        // The local bar holds four buttons, and the remote bar stays hidden.
        assertEquals(4, local.getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.universal_call_bar_remote).getVisibility());
    }

    @Test
    public void videoFileTakesThePlaceOfTheCamera() throws Exception {
        openCall();
        MyVideoProducerPlayerView player = screen.findViewById(R.id.universal_video_producer_player);
        Uri video = Uri.parse("content://media/video/1");
        // A 60000 ms duration is registered for the picked URI so the shadowed MediaPlayer can
        // prepare it; that duration is also the upper bound for the seek checked below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), new ShadowMediaPlayer.MediaInfo(60000, 0));
        pickFromGallery("RTCCSELECTVIDEO", "video/*", video);
        // The player replaces the camera as producer, and it must be sending.
        until("the player sends", () -> call.getVideo().getProducer() == player && call.getVideo().isSending());
        assertEquals(View.VISIBLE, player.getVisibility());
        awaitSent("RTCCSELECTEDVIDEO");
        // The state tells the peer where playback is, not how long the video is.
        surfaceReady(player);
        until("playback", player::isPlaying);
        fromPeer("RTCCSEEKPLAYER5000");
        fromPeer("RTCCGETSTATE");
        // The reply is "RTCCSTATE" followed by JSON; substring(9) drops those nine characters, and
        // the seek is read from the player object.
        long seek = new JSONObject(awaitSent("RTCCSTATE").substring(9)).getJSONObject("player").getLong("seek");
        // The seek must be at least the 5000 ms requested and below the 60000 ms duration, because
        // playback keeps running between the two requests.
        assertTrue(String.valueOf(seek), seek >= 5000 && seek < 60000);
    }

    @Test
    public void withoutCallStepItFinishesAtOnce() {
        assertTrue(Robolectric.buildActivity(CallActivity.class).setup().get().isFinishing());
    }

    @Test
    public void buttonsChangeTheCallThroughTheSdk() {
        openCall();
        MyVideoProducerCameraView camera = screen.findViewById(R.id.universal_video_producer_camera);
        click(CallButton.MICRO);
        until("muted", () -> call.getMediaSession().isRecorderMuted());

        // The camera has a source once the call has bound it, which may come after the screen.
        until("the back camera", () -> camera.getSource() == VideoModule.CameraSource.BACK);
        click(CallButton.VIDEO_SOURCE);
        // Switching the video source takes effect at once, with no dialog to answer.
        assertTrue(camera.getSource().isFront());

        click(CallButton.VIDEO);
        until("video off", () -> !call.getVideo().isSending());
        click(CallButton.VIDEO);
        // Turning video back on asks for confirmation first, and the positive button accepts.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        until("video on", () -> call.getVideo().isSending());

        // A tap on the video toggles fullscreen: the bar goes, and comes back with the next tap.
        View bar = screen.findViewById(R.id.universal_call_local_bar);
        tap();
        // Hiding the bar is awaited, while showing it again is checked right after the second tap.
        until("fullscreen", () -> bar.getVisibility() == View.GONE);
        tap();
        assertEquals(View.VISIBLE, bar.getVisibility());

        click(CallButton.HANGUP);
        // Hangup asks first: the call stays ACTIVE until the dialog's positive button is clicked.
        assertEquals(Call.CallStatus.ACTIVE, call.getStatus());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        until("the call ends", () -> call.getStatus() == Call.CallStatus.ENDED);
    }

    private void tap() {
        long now = SystemClock.uptimeMillis();
        // The down and up events at the same point, 10 ms apart, make a tap rather than a drag.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
    }

    private void click(CallButton type) {
        ViewGroup bar = screen.findViewById(R.id.universal_call_local_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The cast assumes every child of the local bar is a CallButtonImageView.
            CallButtonImageView button = (CallButtonImageView) bar.getChildAt(i);
            if (button.getType() == type) {
                button.performClick();
                idle();
                return;
            }
        }
        // This is reached only when no button on the bar has the requested type.
        fail(type + " not on the bar");
    }
}
