/*
 * Robolectric tests of screen sharing in a guest's call. Peer commands arrive through fromPeer,
 * replies are awaited through awaitSent, and the call's screenshare and video objects report what
 * is being sent. The tests cover four cases: a web page that replaces the video until a stop
 * command, a gallery picture, a screen cast that waits for the user's capture consent, and the
 * agent's share shown in the consumer view.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.view.View;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.view.MyScreenshareConsumerView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerImageView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerWebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import net.midanex.sdk.StubEngine;

/** Shares from the guest's screen (web page, picture) and the agent's share shown to the guest. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshareTest extends CallCase {

    @Test
    public void webPageIsSharedInPlaceOfTheVideoWhichComesBackAfter() {
        openCall();
        fromPeer("RTCCSTARTSHAREhttps://example.invalid/page");
        MyScreenshareProducerWebView web = screen.findViewById(R.id.universal_screenshare_producer_webview);
        // The web view must become the screenshare producer and be sending, not merely be shown.
        until("the page shared", () -> call.getScreenshare().getProducer() == web && call.getScreenshare().isSending());
        assertFalse(call.getVideo().isSending());
        assertEquals(View.VISIBLE, web.getVisibility());

        fromPeer("RTCCSTOPSHARE");
        until("the video back", () -> call.getVideo().isSending() && !call.getScreenshare().isSending());
    }

    @Test
    public void galleryPictureIsShared() throws Exception {
        openCall();
        // A 64×48 PNG is written to the cache so the gallery pick returns a real, decodable file.
        File file = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picture request with the image type and the file's URI, as the gallery
        // would.
        pickFromGallery("RTCCSELECTPICTURE", "image/*", Uri.fromFile(file));
        MyScreenshareProducerImageView picture = screen.findViewById(R.id.universal_screenshare_producer_imageview);
        until("the picture shared", () -> call.getScreenshare().getProducer() == picture);
        // The peer is told once the picture is selected.
        awaitSent("RTCCSELECTEDPICTURE");
    }

    @Test
    public void screenIsCastOnceTheUserAllowsIt() {
        openCall();
        // The draw-over-apps setting is granted beforehand, so only the capture consent is left to
        // answer.
        ShadowSettings.setCanDrawOverlays(true);
        fromPeer("RTCCSTARTSCREENCAST");
        // The first reply comes before the user answers, and the next one only after the capture
        // result.
        awaitSent("RTCCSCREENCAST0");
        MediaProjectionManager projection = app.getSystemService(MediaProjectionManager.class);
        // The user's consent is given as RESULT_OK on the system capture intent.
        answer(projection.createScreenCaptureIntent(), Activity.RESULT_OK, new Intent());
        awaitSent("RTCCSCREENCAST2");
        // Casting counts as done only once the screencast manager is the producer and is sending.
        until("the screen cast", () -> call.getScreenshare().getProducer() instanceof ScreencastManager
                && call.getScreenshare().isSending());
    }

    @Test
    public void agentShareIsShownToTheGuest() {
        openCall();
        // A remote share of 640×480 shows the view with a frame. A share of 0×0 then hides it,
        // which makes the view GONE.
        StubEngine.remoteShare(640, 480);
        MyScreenshareConsumerView shared = screen.findViewById(R.id.universal_screenshare_consumer_view);
        until("the shared screen", () -> shared.getVisibility() == View.VISIBLE && shared.getBitmap() != null);
        StubEngine.remoteShare(0, 0);
        until("the share gone", () -> shared.getVisibility() == View.GONE);
    }
}
