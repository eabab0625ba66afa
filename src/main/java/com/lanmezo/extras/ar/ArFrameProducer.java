/*
 * Streams the AR scene view as video. A dedicated handler thread repeatedly copies the view's
 * pixels into a reused bitmap with PixelCopy and passes each successful copy, with a rotation from
 * DeviceOrientationTracker, to the sink given in onBind. Message 1 triggers a capture and message
 * -1 recycles the bitmap. Because PixelCopy results also arrive on that handler, captureFrame,
 * sendFrame and recycleBitmap all run on the one thread. onStart starts the loop and onStop ends
 * it, while requestFrame takes a separate one-off snapshot for a FrameListener.
 */
package com.lanmezo.extras.ar;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.view.PixelCopy;

import com.google.ar.sceneform.ArSceneView;

import net.midanex.sdk.Call;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.camera.Logger;

final class ArFrameProducer implements VideoProducer {

    private static final Logger log = Logger.getLogger("ArProducer");
    private final ArSceneView sceneView;
    private final Handler handler;
    /**
     * Reused between captures and replaced only when the target size changes.
     */
    private Bitmap bitmap;
    private Sink.VideoSink bindCallback;
    private boolean started;
    private DeviceOrientationTracker rotationProvider;

    ArFrameProducer(ArSceneView sceneView,DeviceOrientationTracker rotationProvider) {
        log.debug("<init>");
        this.sceneView = sceneView;
        this.rotationProvider = rotationProvider;
        // Each producer owns its own thread for captures and copy callbacks.
        HandlerThread handlerThread = new HandlerThread("ar_producer");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        captureFrame();
                        break;
                    case -1:
                        recycleBitmap();
                        break;
                }
            }
        };
    }

    private void recycleBitmap() {
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            bitmap.recycle();
            this.bitmap = null;
        }
    }

    /**
     * Runs on the handler thread when a copy finishes. A failed copy is not sent, but the loop
     * continues. If capturing stopped, no sink is bound, or the bitmap was recycled, the loop ends
     * until the next onStart.
     */
    private void sendFrame(int displayRotation, long startTime, int result) {
        if (!started) return;
        Sink.VideoSink callback = bindCallback;
        if (callback == null) return;
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            return;
        }
        if (result == PixelCopy.SUCCESS) {
            callback.sendVideoBitmapAt(bitmap,0, displayRotation,3);

        }
        scheduleCapture(startTime);
    }

    // Keeps captures at most one every 50 ms.
    private void scheduleCapture(long lastCaptureTime) {
        // Example: for a capture started at 1000 ms with the clock now at 1030 ms, the next one
        // waits 20 ms; once 50 ms or more have passed, the delay is 0. Passing 0 as the start time
        // retries without delay.
        long delay = Math.max(0, 50 - (SystemClock.elapsedRealtime() - lastCaptureTime));
        handler.sendEmptyMessageDelayed(1, delay);
    }

    /**
     * Logs any failure and recycles the snapshot bitmap. On success, the bitmap is handed to the
     * listener instead and is not recycled here.
     */
    private static void onPixelCopyResult(FrameListener listener, Bitmap bitmap, int displayRotation, int result) {
        switch (result) {
            case PixelCopy.ERROR_UNKNOWN:
                log.error("PixelCopy() -> ERROR_UNKNOWN");
                break;
            case PixelCopy.ERROR_TIMEOUT:
                log.error("PixelCopy() -> ERROR_TIMEOUT");
                break;
            case PixelCopy.ERROR_SOURCE_NO_DATA:
                log.error("PixelCopy() -> ERROR_SOURCE_NO_DATA");
                break;
            case PixelCopy.ERROR_SOURCE_INVALID:
                log.error("PixelCopy() -> ERROR_SOURCE_INVALID");
                break;
            case PixelCopy.ERROR_DESTINATION_INVALID:
                log.error("PixelCopy() -> ERROR_DESTINATION_INVALID");
                break;
            case PixelCopy.SUCCESS:
                log.debug("PixelCopy() -> SUCCESS");
                listener.onFrame(bitmap, displayRotation);
                return;
        }
        bitmap.recycle();
    }

    /**
     * Each early exit, except the stopped case, schedules another attempt. The loop therefore
     * keeps polling until the view is laid out, has a positive size and has a valid surface.
     */
    private void captureFrame() {
        synchronized (this) {
            if (!started)
                return;

            if (!sceneView.isLaidOut()) {
                scheduleCapture(0);
                return;
            }

            int width = sceneView.getWidth();
            int height = sceneView.getHeight();
            // Views larger than a WVGA frame in pixel count are shrunk by the factor
            // Sink.computeScale returns for that budget, with each side rounded. PixelCopy then
            // scales the view into the smaller bitmap.
            if (width * height > VideoModule.VideoProfile.WVGA.width * VideoModule.VideoProfile.WVGA.height) {
                double scale = Sink.computeScale(width, height, VideoModule.VideoProfile.WVGA.width * VideoModule.VideoProfile.WVGA.height);
                width = (int) Math.round(scale * width);
                height = (int) Math.round(scale * height);
            }

            if (width <= 0 || height <= 0) {
                scheduleCapture(0);
                return;
            }

            Bitmap bitmap = this.bitmap;
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
                this.bitmap = bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            if (!sceneView.getHolder().getSurface().isValid()) {
                scheduleCapture(0);
                return;
            }
            // The rotation and start time are captured now, so the callback sends the values from
            // the moment of the request.
            int displayRotation = getDisplayRotation();
            long now = SystemClock.elapsedRealtime();
            try {
                PixelCopy.request(sceneView, bitmap, result ->
                        sendFrame(displayRotation, now, result), handler);
            } catch (Exception e) {
                log.logThrowable(e);
                // A rejected request is retried after the usual 50 ms spacing.
                scheduleCapture(now);
            }
        }
    }

    // Maps the tracker's orientation code to a rotation in degrees.
    private int getDisplayRotation() {
        int displayRotation = rotationProvider.getOrientation();
        switch (displayRotation) {
            case 1:
                return 270;
            case 3:
                return 90;
            case 8:
                return 180;
        }
        return 0;
    }

    /**
     * One-off snapshot at the view's full size, independent of the streaming loop and its bitmap.
     * Nothing happens while the view has no size, and the listener owns the bitmap when it is
     * called.
     */
    void requestFrame(FrameListener listener) {
        int width = sceneView.getWidth();
        int height = sceneView.getHeight();
        int displayRotation = getDisplayRotation();
        if (width == 0 || height == 0) return;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(sceneView, bitmap, result ->
                    ArFrameProducer.onPixelCopyResult(listener, bitmap, displayRotation, result), handler);
        } catch (Exception e) {
            log.logThrowable(e);
        }

    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void onBind(Call call, Sink.VideoSink sink) {
        log.debug("onBind()");
        this.bindCallback = sink;
    }

    @Override
    public void onStart() {
        log.debug("onStart()");
        started = true;
        // Posts the first capture; sendFrame schedules the later ones.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onStop() {
        log.debug("onStop");
        // Pending captures are dropped, and the bitmap is recycled on the handler thread after any
        // message already being handled.
        started = false;
        handler.removeMessages(1);
        handler.sendEmptyMessage(-1);
    }

    @Override
    public void onUnbind() {
        log.debug("onUnbind()");
        this.bindCallback = null;
    }

    public interface FrameListener {
        void onFrame(Bitmap bitmap, int displayRotation);
    }
}
