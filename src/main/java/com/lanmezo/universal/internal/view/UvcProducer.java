/*
 * Streams video from a USB camera into a call's video sink and draws the camera preview onto the
 * Surface of a TextureView's SurfaceTexture. Most public calls only post messages to a
 * FrameHandler running on its own HandlerThread; that thread runs the do* methods that open,
 * resize, pause and close the camera, and UI callbacks are posted back through a main-looper
 * Handler. The flags started, capturing and paused, together with previewSize, sink and surface,
 * are shared between these threads and decide whether a frame is forwarded. A start only succeeds
 * once onBind has supplied a call and a surface exists, so it is retried when a texture or USB
 * permission arrives. While paused, the last captured frame is resent about every 33 ms.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.lanmezo.universal.internal.call.SnapshotStorage;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.ui.ShareType;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.uvc.Camera;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;
import com.lanmezo.uvc.FrameCallback;
import com.lanmezo.uvc.Size;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.internal.view.VideoProducerCameraView;

/**
 * Registers itself as a device listener so it can react to its own device being detached or
 * granted permission, and as the pinch-zoom scale callback so gestures drive setZoom.
 */
public class UvcProducer implements PreviewView, DeviceListener, PinchZoomDetector.ScaleCallback {
    private static final Logger log = Logger.getLogger(Logger.Category.VIDEO_PRODUCER);
    /**
     * Turns pinch gestures into zoom values that arrive in onScale; onBind seeds its scale from
     * the call's camera zoom so a gesture continues from the current value.
     */
    PinchZoomDetector zoomHelper;
    private final Context context;
    private final CallContext sessionState;
    /**
     * Holds the wanted video profile, camera zoom and autofocus; before onBind it is a local
     * default, afterwards it is the call's own parameters object, and onUnbind restores a fresh
     * default.
     */
    private Call.CallParameters profile = new Call.CallParameters();
    private Device device;
    private Call call;
    /**
     * True once doStart has configured the camera and attached the frame callback; doStart,
     * doUpdate and doStop set or clear it on the handler thread, and it blocks a second start.
     */
    private boolean capturing;
    /**
     * Set by onStart and cleared by onStop on the caller's thread; frames are dropped and do*
     * steps refuse to run while it is false.
     */
    private boolean started;
    /**
     * While true, onFrame drops live frames and processFrame resends the last stored one instead.
     */
    private boolean paused;
    /**
     * Width and height passed to the sink with every frame; null until the camera has started and
     * again after doStop or a failed resume, which makes both frame paths drop their input.
     */
    private Point previewSize;
    private Sink.VideoSink sink;
    /**
     * Held weakly so the producer does not keep the view's callback alive; every UI notification
     * checks both the reference and its target.
     */
    private WeakReference<MyVideoProducerCameraView.CameraCallback> callbackRef;
    private WeakReference<TextureView> textureViewRef = new WeakReference<>(null);
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private DebugOverlay stats = new DebugOverlay();
    /**
     * The surface texture and its wrapping Surface are replaced together in
     * onSurfaceTextureAvailable; doStart and doResume refuse to run without both.
     */
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Exists only between onStart and onStop; null means no command can be queued, so the senders
     * check it first.
     */
    private FrameHandler frameHandler;

    public UvcProducer(Context context, Device device, CallContext state) {
        this.context = context;
        this.device = device;
        this.zoomHelper = new PinchZoomDetector(context, this);
        this.sessionState = state;
        // The listener is removed again in onDeviceDetached when this producer's own device goes
        // away.
        DeviceManager.instance(context).addDeviceListener(this);
    }

    public Device getDevice() {
        return device;
    }

    public void setCallback(MyVideoProducerCameraView.CameraCallback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    public DebugOverlay getDebug() {
        return stats;
    }

    /**
     * Brings a new overlay in line with the current state before swapping it in: a running
     * producer shows the FPS overlay with the call and stream size, a stopped one hides and resets
     * it.
     */
    public void setStats(DebugOverlay stats) {
        if (started) {
            if (call != null) {
                stats.onCallUpdate(call);
            }
            stats.showFpsOverlay();

            if (previewSize != null) {
                stats.setStreamInfo(previewSize.x, previewSize.y, true);
            }
        } else {
            stats.hideFpsOverlay();
            stats.reset();
        }
        this.stats = stats;
    }

    @Override
    public Point getPreviewSize() {
        return previewSize;
    }

    public void setProfile(VideoModule.VideoProfile profile) {
        if (log.isDebugEnabled()) {
            log.debugFormat("setProfile(%s)", profile);
        }

        // The profile object may be the call's parameters, so the change is visible there too;
        // MSG_UPDATE then restarts the preview with the new size on the handler thread.
        this.profile.setVideoProfile(profile);
        scheduleUpdate();
    }

    /**
     * Converts the camera's integer zoom to a fraction, for example 50 becomes 0.5; returns 0 when
     * there is no connected device.
     */
    public float getZoom() {
        if (device != null && device.isConnected()) {
            Camera camera = device.getCamera();
            return camera.getZoom() / 100.0f;
        }
        return 0;
    }

    public void setZoom(float zoom) {
        if (log.isDebugEnabled()) {
            log.debugFormat("setZoom(%f)", zoom);
        }

        // The zoom is stored in the profile even while not capturing, so doStart or doUpdate
        // applies it later.
        profile.setCameraZoom(zoom);
        if (capturing && device != null && device.isConnected()) {
            Camera camera = device.getCamera();
            // Scales the fraction to the camera's integer range with truncation: 0.257 becomes 25,
            // which getZoom then reads back as 0.25.
            camera.setZoom((int) (100.0f * zoom));
            // Re-reads the value the camera actually accepted, so the data channel reports that
            // instead of the requested one.
            zoom = getZoom();
        }
        DataChannelAction.ZOOMED_CAMERA.send(ViewUtils.floatPercentToIntPercent(zoom));
    }

    /**
     * Resets the pinch detector first so the next gesture starts from zero rather than the old
     * scale.
     */
    public void resetZoom() {
        log.debug("resetZoom()");
        zoomHelper.reset();
        setZoom(0);
    }

    /**
     * Does nothing before onStart or after onStop; the new profile is then applied by the next
     * doStart instead.
     */
    private void scheduleUpdate() {
        if (frameHandler != null) {
            frameHandler.sendEmptyMessage(FrameHandler.MSG_UPDATE);
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    public boolean isRunning() {
        return isStarted();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void onBind(Call call, Sink.VideoSink sink) {
        Log.d("UvcProducer", "onBind() called with: call = [" + call + "], sink = [" + sink + "]");
        this.call = call;

        this.sink = sink;
        // Replaces the local profile with the call's parameters, so profile and zoom changes made
        // before binding are dropped.
        this.profile = call.getParameters();
        zoomHelper.setScale(call.getParameters().getCameraZoom());
        stats.onCallUpdate(call);
    }

    @Override
    public void onDeviceAttached(Device device) {
    }

    @Override
    public void onDeviceDetached(Device device) {
        // Events for other USB devices are ignored; the identity check means only this exact
        // Device instance counts.
        if (this.device != device) return;

        // Stops listening before anything else, so the producer gets no more device events once
        // its device is gone.
        DeviceManager.instance(context).removeDeviceListener(this);

        if (call == null) return;

        VideoModule video = call.getVideo();
        // Releases the producer only if the call's video module still uses this instance, so a
        // newer producer is left alone.
        if (video.getProducer() == this) {
            video.releaseProducer();
        }
    }

    @Override
    public void onDevicePermissionDenied(Device device) {
    }

    @Override
    public void onDevicePermissionGranted(Device device) {
        Log.d("UvcProducer", "onDevicePermissionGranted() called with: device = [" + device + "]");
        // A permission grant only matters while the producer is started but the camera is not yet
        // capturing; started implies onStart created the frame handler.
        if (!started || capturing) return;

        frameHandler.sendCommand(FrameHandler.MSG_START);
    }

    @Override
    public void onScale(float scale) {
        setZoom(scale);
    }

    /**
     * Each start creates a new HandlerThread and FrameHandler; onStop queues MSG_RELEASE so that
     * thread quits.
     */
    @Override
    public void onStart() {
        Log.d("UvcProducer", "onStart() called");
        started = true;

        HandlerThread thread = new HandlerThread("UsbSenderHandlerThread");
        thread.start();

        frameHandler = new FrameHandler(this, thread);
        // If the call, surface or device permission is still missing, doStart just returns, and
        // onSurfaceTextureAvailable or onDevicePermissionGranted queues another MSG_START.
        frameHandler.sendCommand(FrameHandler.MSG_START);

        stats.showFpsOverlay();

        DataChannelAction.USB_CAMERA_ENABLED.send();
    }

    @SuppressLint("WrongThread")
    @Override
    public void onStop() {
        Log.d("UvcProducer", "onStop() called");
        // Clears started right away, so frames still arriving stop being forwarded before the
        // queued stop runs.
        stats.hideFpsOverlay();

        started = false;

        if (frameHandler != null) {
            // Stop, surface release and release are queued in this order on one handler, so the
            // camera is detached before its surface is released and the thread quits last.
            frameHandler.sendCommand(FrameHandler.MSG_STOP);
            if (surface != null) {
                // The surface is released on the handler thread once the queued stop has run.
                final Surface stoppedSurface = surface;
                surface = null;
                frameHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stoppedSurface.release();
                    }
                });
            }
            // MSG_RELEASE also discards delayed messages still queued, such as a pending
            // paused-frame resend.
            frameHandler.sendCommand(FrameHandler.MSG_RELEASE);
            frameHandler = null;
        }

        textureViewRef.clear();

        if (surfaceTexture != null) {
            surfaceTexture = null;
        }

        // Only reached when no frame handler existed, because the branch above has already cleared
        // surface whenever one did.
        if (surface != null) {
            Log.d("UvcProducer", "onStop: surface.release()");
            surface.release();
            surface = null;
        }
    }

    /**
     * Drops the call, sink and UI callback but keeps the camera state; frames stop reaching a sink
     * because processFrame and onFrame need a non-null sink.
     */
    @Override
    public void onUnbind() {
        Log.d("UvcProducer", "onUnbind() called");
        stats.reset();
        call = null;
        sink = null;
        profile = new Call.CallParameters();
        if (callbackRef != null) {
            callbackRef.clear();
        }
    }

    /**
     * The snapshot is taken on the handler thread from the last stored frame.
     */
    public void requestSnapshot() {
        if (frameHandler != null) {
            frameHandler.sendEmptyMessage(FrameHandler.MSG_SNAPSHOT);
        }
    }

    @Override
    public void pause() {
        if (frameHandler != null) {
            frameHandler.sendEmptyMessage(FrameHandler.MSG_PAUSE);
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Called for each texture the view offers; a new texture gets a new Surface, and a repeat of
     * the current texture only triggers a start retry.
     */
    public void onSurfaceTextureAvailable(TextureView textureView, SurfaceTexture surfaceTexture) {
        Log.d(
                "UvcProducer",
                "onSurfaceTextureAvailable() called with: textureView = ["
                        + textureView
                        + "], surface = ["
                        + surfaceTexture
                        + "]");

        textureViewRef = new WeakReference<>(textureView);

        if (this.surfaceTexture != surfaceTexture) {
            final Surface previous = surface;
            this.surfaceTexture = surfaceTexture;
            surface = new Surface(surfaceTexture);
            // The previous Surface may still be the camera's display, so it is released only after
            // the switch, either in order on the handler thread or at once when no handler exists.
            if (previous != null) {
                if (frameHandler != null) {
                    final Surface next = surface;
                    // The camera is moved to the new surface on the handler thread before the
                    // previous one is released.
                    frameHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Device device = UvcProducer.this.device;
                                if (capturing && !paused && device != null && device.isConnected()) {
                                    device.getCamera().setPreviewDisplay(next);
                                }
                            } finally {
                                // Released in finally so the old Surface is freed even if moving
                                // the display throws.
                                previous.release();
                            }
                        }
                    });
                } else {
                    previous.release();
                }
            }
        }

        // Retries a start that was waiting for a surface; started implies onStart created the
        // frame handler.
        if (started && !capturing) {
            frameHandler.sendCommand(FrameHandler.MSG_START);
        }
    }

    @Override
    public void resume() {
        if (frameHandler != null) {
            frameHandler.sendEmptyMessage(FrameHandler.MSG_RESUME);
        }
    }

    /**
     * Runs every camera command and the paused-frame loop on its looper thread, and is also given
     * to the camera as its frame callback.
     */
    private static class FrameHandler extends Handler implements FrameCallback {

        // Message types
        private static final int MSG_RELEASE = -1;
        private static final int MSG_START = 1;
        private static final int MSG_STOP = 2;
        private static final int MSG_PAUSE = 3;
        private static final int MSG_RESUME = 4;
        private static final int MSG_RESTART = 5;

        // Re-sends the last frame while paused
        private static final int MSG_FRAME = 6;

        private static final int MSG_SNAPSHOT = 7;
        private static final int MSG_UPDATE = 8;

        /**
         * A weak reference, so a queued message does not keep the producer alive; each handler
         * checks it for null.
         */
        private final WeakReference<UvcProducer> producerRef;
        private final HandlerThread handlerThread;

        /**
         * Copy of the most recent live frame, kept for resending while paused and for snapshots.
         */
        private ByteBuffer pendingBuffer;

        public FrameHandler(UvcProducer producer, HandlerThread handlerThread) {
            super(handlerThread.getLooper());

            this.producerRef = new WeakReference<>(producer);
            this.handlerThread = handlerThread;
        }

        /**
         * Records the frame result and redraws the texture view's parent only while the debug
         * overlay is visible, to avoid view work otherwise.
         */
        private static void updateDisplayState(final UvcProducer producer, boolean success) {
            DebugOverlay stats = producer.stats;
            if (stats.isVisible()) {
                stats.recordFrame(success);

                TextureView textureView = producer.textureViewRef.get();
                if (textureView != null) {
                    ((ViewGroup) textureView.getParent()).postInvalidate();
                }
            }
        }

        public void sendCommand(int cmd) {
            sendEmptyMessage(cmd);
        }

        /**
         * Resends a stored frame while paused and schedules itself again, so it keeps running at
         * about 30 fps until a resume, stop, update or release ends it.
         */
        private void processFrame(ByteBuffer frame) {
            UvcProducer producer = producerRef.get();
            if (producer == null) return;

            Sink.VideoSink sink = producer.sink;
            if (sink == null) return;

            Point previewSize = producer.previewSize;
            if (previewSize == null) return;

            // The loop ends by itself once the producer is stopped or resumed, because no new
            // MSG_FRAME is then queued.
            if (!producer.started) {
                return;
            } else if (!producer.paused) {
                return;
            }

            long sendTime = SystemClock.elapsedRealtime();

            // Send the frame
            boolean success = sink.sendVideoByteBuffer(frame, previewSize.x, previewSize.y, 0, 0, 2);
            updateDisplayState(producer, success);

            if (success) {
                // Retrigger
                long renderTime = SystemClock.elapsedRealtime() - sendTime;
                // Subtracts the send time from a 33 ms frame period, for example 10 ms of sending
                // gives a 23 ms delay; a send over 33 ms gives 0.
                long delta = Math.max(0L, 33L - renderTime);
                this.sendMessageDelayed(Message.obtain(this, MSG_FRAME, frame), delta);
            } else {
                // Retrigger
                this.sendMessageDelayed(Message.obtain(this, MSG_FRAME, frame), 33);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            UvcProducer p = producerRef.get();

            switch (msg.what) {
                case MSG_START:
                    // Remove pending (to keep only one message MSG_START at a time)
                    removeMessages(MSG_START);

                    if (p != null) {
                        p.doStart();
                    }
                    break;
                case MSG_STOP:
                    removeMessages(MSG_STOP);

                    if (p != null) {
                        p.doStop();
                    }
                    break;
                case MSG_RELEASE:
                    // Clears every queued message and posted runnable before quitting, so nothing
                    // runs after the thread is released.
                    removeCallbacksAndMessages(null);
                    pendingBuffer = null;
                    handlerThread.quit();
                    break;
                case MSG_PAUSE:
                    if (p != null) {
                        p.doPause();
                    }
                    break;
                case MSG_RESUME:
                    if (p != null) {
                        p.doResume();
                    }
                    break;
                // doPause queues MSG_FRAME with no object, so the stored pending buffer is used;
                // later resends carry that same buffer as msg.obj.
                case MSG_FRAME:
                    Object obj = msg.obj;
                    if (obj instanceof ByteBuffer) {
                        processFrame((ByteBuffer) obj);
                    } else if (pendingBuffer != null) {
                        processFrame(pendingBuffer);
                    }
                    break;
                // Stops and then starts the camera in one step on the handler thread.
                case MSG_RESTART:
                    if (p != null) {
                        p.doStop();
                        p.doStart();
                    }
                    break;

                // Runs doUpdate to apply a new profile; while paused the queued resends of the old
                // frame are then removed.
                case MSG_UPDATE:
                    if (p != null) {
                        p.doUpdate();
                        // The paused frame no longer matches the updated size, so it is not resent.
                        if (p.paused) {
                            removeMessages(MSG_FRAME);
                        }
                    }
                    break;
                case MSG_SNAPSHOT:
                    if (p != null) {
                        p.doSnapshot();
                    }
                    break;
            }
        }

        /**
         * Receives live camera frames, forwards them to the sink only while started and not
         * paused, and keeps a copy for pausing and snapshots.
         */
        @Override
        public void onFrame(ByteBuffer inputBuffer) {
            UvcProducer p = producerRef.get();
            if (p == null) return;

            Sink.VideoSink sink = p.sink;
            if (sink == null) return;

            Point previewSize = p.previewSize;
            if (previewSize == null) return;

            if (!p.started) {
                return;
            } else if (p.paused) {
                return;
            }
            if (inputBuffer == null) {
                return;
            }
            // Reallocate the pending buffer when the frame size changes, otherwise reuse it.
            if (pendingBuffer == null || pendingBuffer.capacity() != inputBuffer.capacity()) {
                // Uses a direct buffer with the same byte order as the input, so a copy matches
                // the camera frame's layout.
                this.pendingBuffer = ByteBuffer.allocateDirect(inputBuffer.capacity());
                this.pendingBuffer.order(inputBuffer.order());
            } else {
                pendingBuffer.rewind();
            }

            // The frame is sent with the producer's preview size, so a frame whose size does not
            // match previewSize would be sent under wrong dimensions.
            boolean success = sink.sendVideoByteBuffer(
                    inputBuffer,
                    previewSize.x,
                    previewSize.y,
                    0,
                    0,
                    2
            );

            updateDisplayState(p, success);

            // Copies the frame into the stored buffer after sending, replacing the previous copy
            // in place when the size is unchanged.
            pendingBuffer.put(inputBuffer);
        }
    }

    /**
     * Runs on the handler thread; it needs an active capture and a connected device, and otherwise
     * leaves the paused flag unchanged.
     */
    private void doPause() {
        Log.d("UvcProducer", "doPause() called");
        if (!capturing || frameHandler == null) return;

        // Check device
        Device device = this.device;
        if (device == null || !device.isConnected()) {
            return;
        }

        paused = true;

        // Detaches the preview from the screen while the camera keeps running; live frames are
        // then dropped by onFrame.
        device.getCamera().setPreviewDisplay((Surface) null);
        // Starts the resend loop from the stored frame; if no frame was ever stored, the message
        // does nothing.
        frameHandler.sendEmptyMessage(FrameHandler.MSG_FRAME);

        DataChannelAction.STARTED_HOLD.send();

        // Notifies the UI on the main thread, because this method runs on the handler thread.
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (callbackRef == null) return;

                        VideoProducerCameraView.OnCameraCallback callback = callbackRef.get();

                        if (callback != null) {
                            callback.onCameraPause();
                        }
                    }
                });
    }

    /**
     * Runs on the handler thread; it needs a call, a started and capturing producer, a surface and
     * a device, and logs the first missing one.
     */
    private void doResume() {
        Log.d("UvcProducer", "doResume() called");
        if (call == null) {
            Log.e("UvcProducer", "doResume: call is null");
            return;
        }

        if (!started) {
            Log.e("UvcProducer", "doResume: !isStarted");
            return;
        }

        if (!capturing) {
            Log.e("UvcProducer", "doResume: !isCapturing");
            return;
        }

        if (surfaceTexture == null) {
            Log.e("UvcProducer", "doResume: surfaceTexture is null");
            return;
        }

        if (surface == null) {
            Log.e("UvcProducer", "doResume: surface is null");
            return;
        }

        // Check device
        Device device = this.device;
        if (device == null) {
            Log.e("UvcProducer", "doResume: device is null");
            return;
        }

        // Cleared before the display is restored, so the resend loop ends at its next run and live
        // frames pass again.
        paused = false;

        try {
            // Resume
            device.getCamera().setPreviewDisplay(surface);

            DataChannelAction.STOPPED_HOLD.send();
        } catch (Exception e) {
            log.errorWithCause("Error while resuming the preview", e);
            // On failure the capture is treated as gone: capturing false and previewSize null make
            // frames drop until a new start.
            capturing = false;
            previewSize = null;
        }

        // The resume callback is posted even after a failed resume.
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (callbackRef == null) return;

                        VideoProducerCameraView.OnCameraCallback callback = callbackRef.get();

                        if (callback != null) {
                            callback.onCameraResume();
                        }
                    }
                });
    }

    /**
     * Runs on the handler thread and saves the last stored frame with the current preview size
     * before checking for a call.
     */
    private void doSnapshot() {
        Log.d("UvcProducer", "doSnapshot() called");

        if (!capturing || frameHandler == null) return;

        // Check device
        Device device = this.device;
        if (device == null || !device.isConnected()) {
            return;
        }

        // Save image
        final File file = saveSnapshot(context, frameHandler.pendingBuffer, previewSize);

        // Only share the snapshot when there is a current call
        Call call = Rtcc.instance().call().getCall();
        // The file is saved first, but it is shared only during an active call that is not already
        // screen sharing.
        if (call == null || file == null || call.getScreenshare().isSending()) {
            return;
        }

        // Marks the session display as showing a camera image with this file, before the UI is
        // told about the snapshot.
        if (sessionState != null) {
            sessionState.display.uiOptions = ShareType.IMAGE_CAMERA;
            sessionState.display.url = Uri.fromFile(file);
        }

        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (callbackRef == null) return;

                        MyVideoProducerCameraView.CameraCallback callback = callbackRef.get();

                        if (callback != null) {
                            callback.onSnapshotTaken(file);
                        }
                    }
                });
    }

    /**
     * Returns null when saving throws an IOException, which makes doSnapshot skip sharing.
     */
    private static File saveSnapshot(Context context, ByteBuffer buffer, Point size) {
        log.debug("Snapshot PictureSize:" + size.x + "x" + size.y);
        File file = null;

        try {
            file = SnapshotStorage.save(context, buffer, size);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Applies a changed profile to a running capture by reconfiguring the camera in place on the
     * handler thread.
     */
    private void doUpdate() {
        Log.d("UvcProducer", "doUpdate() called");
        // Check device
        Device device = this.device;
        if (device == null) {
            Log.e("UvcProducer", "doStart: device is null");
            return;
        }

        if (!device.isConnected()) {
            Log.e("UvcProducer", "doUpdate: device is not connected");
            return;
        }

        if (!capturing) {
            Log.e("UvcProducer", "doUpdate: !isCapturing");
            return;
        }

        Camera camera = device.getCamera();

        // When paused the preview was already detached, so only a live preview is stopped here.
        if (!paused) {
            camera.stopPreview();
        }

        // Stop Preview
        camera.setFrameCallback(null, 4);
        // Cleared while the camera is reconfigured and set again at the end; start requests in the
        // meantime cannot interleave, as they run on this same thread.
        capturing = false;

        // Keeps the paused state: a paused producer stays without a display and its resend loop is
        // removed by the MSG_UPDATE handler.
        camera.setPreviewDisplay(paused ? null : surface);

        // Asks for the profile's size and, if the camera reports another one, sets that instead;
        // for example a request of 1280x720 answered with 1280x960 ends at 1280x960.
        VideoModule.VideoProfile vp = profile.getVideoProfile();
        if (vp != null) {
            camera.setPreviewSize(vp.width, vp.height);
            Size srcSize = camera.getPreviewSize();

            if (srcSize != null && (srcSize.width != vp.width || srcSize.height != vp.height)) {
                camera.setPreviewSize(srcSize.width, srcSize.height);
            }
        }

        // Retrieve the previewSize that we will send
        Size previewSize = camera.getPreviewSize();

        // Start preview
        camera.startPreview();
        camera.updateCameraParams();

        camera.setFrameCallback(frameHandler, 4);
        camera.setZoom((int) (profile.getCameraZoom() * 100));
        camera.setAutoFocus(profile.isAutofocus());

        // Compute previewSize
        Point previewSize_ = (previewSize == null)
                ? new Point(640, 480)
                : new Point(previewSize.width, previewSize.height);

        // The new size takes effect for the next frames sent by onFrame.
        this.previewSize = previewSize_;
        stats.setStreamInfo(previewSize_.x, previewSize_.y, true);

        // Default state
        capturing = true;
    }

    /**
     * Runs on the handler thread and opens the capture only when the call, started state, surfaces
     * and a connected device are all present; each missing piece is logged and the start is
     * dropped.
     */
    private void doStart() {
        Log.d("UvcProducer", "doStart() called");
        if (call == null) {
            Log.e("UvcProducer", "doStart: call is null");
            return;
        }

        if (!started) {
            Log.e("UvcProducer", "doStart: !isStarted");
            return;
        }

        // A second start while already capturing is ignored, so MSG_START is safe to repeat.
        if (capturing) {
            Log.e("UvcProducer", "doStart: isCapturing");
            return;
        }

        if (surfaceTexture == null) {
            Log.e("UvcProducer", "doStart: surfaceTexture is null");
            return;
        }

        if (surface == null) {
            Log.e("UvcProducer", "doStart: surface is null");
            return;
        }

        // Check device
        Device device = this.device;
        if (device == null) {
            Log.e("UvcProducer", "doStart: device is null");
            return;
        }

        if (!device.isConnected()) {
            Log.e("UvcProducer", "doStart: device is not connected");
            return;
        }

        Camera camera = device.getCamera();
        Size previewSize;

        try {
            // The display is set before the size and preview start, so the camera draws into the
            // current surface from its first frame.
            camera.setPreviewDisplay(surface);

            VideoModule.VideoProfile vp = profile.getVideoProfile();
            if (vp != null) {
                camera.setPreviewSize(vp.width, vp.height);

                // Keeps the size the camera actually chose when it differs from the request, as in
                // doUpdate.
                Size srcSize = camera.getPreviewSize();
                if (srcSize != null
                        && (srcSize.width != vp.width || srcSize.height != vp.height)) {
                    camera.setPreviewSize(srcSize.width, srcSize.height);
                }
            }

            camera.startPreview();
            camera.updateCameraParams();

            camera.setFrameCallback(frameHandler, 4);
            camera.setZoom((int) (profile.getCameraZoom() * 100));
            camera.setAutoFocus(profile.isAutofocus());

            // Only reached when every camera call above succeeded; on an exception the method
            // returns and stays not capturing, so a later MSG_START can try again.
            capturing = true;
            paused = false;
        } catch (Exception e) {
            Log.e("UvcProducer", "doStart: ", e);
            return;
        }
        // Falls back to 640x480 when the camera reports no preview size.
        previewSize = camera.getPreviewSize();

        // Compute previewSize
        Point previewSize_ = (previewSize == null)
                ? new Point(640, 480)
                : new Point(previewSize.width, previewSize.height);

        this.previewSize = previewSize_;
        stats.setStreamInfo(previewSize_.x, previewSize_.y, true);

        // The data channel and the UI hear about the start only after a successful camera setup.
        DataChannelAction.STARTED_CAMERA.send();

        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (callbackRef == null) return;

                        VideoProducerCameraView.OnCameraCallback callback = callbackRef.get();

                        if (callback != null) {
                            callback.onCameraStart();
                        }
                    }
                });
    }

    /**
     * Runs on the handler thread; a missing or disconnected device makes it return without
     * changing any state.
     */
    private void doStop() {
        Log.d("UvcProducer", "doStop() called");
        // Check device
        Device device = this.device;
        if (device == null) {
            Log.e("UvcProducer", "doStart: device is null");
            return;
        }

        if (!device.isConnected()) {
            Log.e("UvcProducer", "doStop: device is not connected");
            return;
        }

        // The stop is announced before the camera is stopped, so it is sent even if stopping
        // throws.
        DataChannelAction.STOPPED_CAMERA.send();

        Camera camera = device.getCamera();

        // The frame callback is removed before the preview stops, so no frame arrives during
        // shutdown; capturing stays true if either call throws.
        try {
            camera.setFrameCallback(null, 4);
            camera.stopPreview();
            capturing = false;
        } catch (Exception e) {
            Log.e("UvcProducer", "doStop: ", e);
        }

        // Cleared even when stopping threw, so both frame paths drop input and the resend loop
        // ends.
        this.previewSize = null;
        this.paused = false;

        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (callbackRef == null) return;

                        VideoProducerCameraView.OnCameraCallback callback = callbackRef.get();

                        if (callback != null) {
                            callback.onCameraStop();
                        }
                    }
                });
    }
}
