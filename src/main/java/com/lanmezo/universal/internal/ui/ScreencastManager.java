/*
 * Captures the device screen through MediaProjection and feeds frames to the SDK's screenshare
 * sink, while a full-screen, touch-through overlay view draws remote annotations and a debug
 * overlay on top. A single instance, built on the application context, is prepared by start(),
 * which stores the projection result and registers it as producer; the SDK then drives onBind,
 * onStart, onStop and onUnbind. onStart begins capture and adds the overlay on the main thread,
 * and onStop reverses both. ScreencastEncoder owns the capture objects and a background frame
 * thread, and overlay resizes restart capture so the stream follows the screen size.
 */
package com.lanmezo.universal.internal.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.internal.annotation.AnnotationController;
import com.lanmezo.universal.internal.annotation.codec.CommandParser;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.request.CapabilityManager;
import com.lanmezo.universal.internal.view.Drawing;
import com.lanmezo.universal.internal.view.DebugOverlay;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.util.AndroidUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Semaphore;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.camera.AppInfo;

@TargetApi( Build.VERSION_CODES.LOLLIPOP )
public class ScreencastManager implements ScreenshareProducer {

    private final WindowManager windowManager;
    private final Handler handler;
    private final ScreencastEncoder encoder;
    private final ScreencastView view;

    /**
     * Held between onBind and onUnbind so the pointer receiver can be released on the same call.
     */
    private Call call;
    /**
     * Set in onStart before capture is attempted, so it reads true even when missing projection
     * data kept capture from beginning.
     */
    private boolean started;

    private ScreencastManager(Context context) {
        context = context.getApplicationContext();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.handler = Universal.getMainHandler();
        this.view = new ScreencastView(context);
        this.encoder = new ScreencastEncoder(context);
    }

    /**
     * Owns the projection, virtual display, image reader and frame thread. Capture needs the
     * result stored by setProjectionData, and attach supplies the sink each frame is sent to and
     * the view redrawn after it.
     */
    private static class ScreencastEncoder {
        private final Context context;
        private final Object lock = new Object();

        private DebugOverlay overlay;
        private Sink.ScreenshareSink listener;
        private ScreenshareModule.Resolution config;

        // Released under the lock so that a frame callback never sees them half torn down.
        private ImageReader imageReader;
        private MediaProjection mediaProjection;
        private VirtualDisplay virtualDisplay;

        private HandlerThread handlerThread;
        private Handler backgroundHandler;

        /**
         * Read through get() on each frame; a cleared reference only skips the redraw.
         */
        private WeakReference<ScreencastView> viewRef;

        private int resultCode;
        private Intent resultData;

        /**
         * Written by start and stop on the caller's thread and read by the frame callback on the
         * background thread; stopCapture clears it before taking the lock so late frames return
         * early.
         */
        private boolean recording;

        /**
         * Keeps the screen size when its pixel area fits under both the 1920x1080 area and the
         * configured profile area; otherwise both sides are multiplied by the scale
         * Sink.computeScale gives for that limit and truncated. Example: a 720x1280 screen has
         * area 921,600, below 2,073,600, so it is returned unchanged. A null config leaves
         * 1920x1080 as the only limit, and a larger profile never raises it.
         */
        private static Point computeCaptureSize(DisplayMetrics screenMetrics, ScreenshareModule.Resolution config) {
            int screenResX = screenMetrics.widthPixels;
            int screenResY = screenMetrics.heightPixels;
            int maxResX = 1920;
            int maxResY = 1080;
            int maxResArea =  maxResX * maxResY;

            int screenArea = screenResX * screenResY;
            int configuredMaxArea = config != null ? config.width * config.height : maxResArea;

            if (screenArea <= Math.min(maxResArea, configuredMaxArea)) {
                return new Point(screenResX, screenResY);
            }

            double scale = Sink.computeScale(screenResX, screenResY, Math.min(maxResArea, configuredMaxArea));
            int scaledX = (int)(screenResX * scale);
            int scaledY = (int)(screenResY * scale);
            return new Point(scaledX, scaledY);
        }

        public ScreencastEncoder(Context context) {
            this.context = context;
        }

        public void setProjectionData(int resultCode, Intent resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        public void setConfig(ScreenshareModule.Resolution config) {
            this.config = config;
        }

        public void attach(Sink.ScreenshareSink listener, ScreencastView view) {
            this.listener = listener;
            this.viewRef = new WeakReference<>(view);
            this.overlay = view.overlay;
        }

        public boolean hasProjectionData() {
            return this.resultData != null;
        }

        public void detach() {
            this.listener = null;
            this.overlay = null;
        }

        /**
         * Restarts capture if it is running, so the capture size is recomputed from the current
         * screen metrics; returns false only when no projection data is stored.
         */
        public boolean ensureStarted() {
            if (!hasProjectionData()) {
                return false;
            }

            if (recording) {
                stopCapture();
            }

            startCapture();
            return true;
        }

        /**
         * Refuses to start twice or without projection data, and returns true once the reader,
         * projection and virtual display exist.
         */
        public boolean startCapture() {
            if (!hasProjectionData() || recording) {
                return false;
            }

            DisplayMetrics screenMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Real metrics include areas such as the system bars, so the capture covers the whole
            // physical screen.
            display.getRealMetrics(screenMetrics);

            Point captureSize = computeCaptureSize(screenMetrics, config);
            int captureResX = captureSize.x;
            int captureResY = captureSize.y;

            if (overlay != null) {
                overlay.setScreenSize(screenMetrics.widthPixels, screenMetrics.heightPixels);
                overlay.setStreamInfo(captureResX, captureResY, true);
            }

            // Frames are delivered on this thread instead of the main thread; stopCapture quits
            // it.
            handlerThread = new HandlerThread("ScreencastHandlerThread");
            handlerThread.start();
            backgroundHandler = new Handler(handlerThread.getLooper());

            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, resultData);
            // The reader holds at most two images, so every acquired image has to be closed for
            // later frames to arrive.
            imageReader = ImageReader.newInstance(captureResX, captureResY, PixelFormat.RGBA_8888, 2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

                // Per-listener permit; a frame that cannot take it is dropped rather than queued.
                private final Semaphore frameSemaphore = new Semaphore(1);

                @Override
                public void onImageAvailable(ImageReader reader) {
                    // Shares the lock with stopCapture, so teardown waits for a frame in progress
                    // and no frame runs while the capture objects are released.
                    synchronized (lock) {
                        Semaphore acquiredSemaphore = null;

                        // acquireLatestImage skips older queued frames, and try-with-resources
                        // closes the image on every path, including the early return below.
                        try (Image image = reader.acquireLatestImage()) {
                            if (image != null) {
                                // Frames arriving before recording is set or after stopCapture
                                // cleared it are discarded.
                                if (!recording || !frameSemaphore.tryAcquire()) {
                                    return;
                                }

                                acquiredSemaphore = frameSemaphore;

                                int captureHeight = reader.getHeight();
                                int captureWidth = reader.getWidth();

                                Image.Plane[] planes = image.getPlanes();
                                Image.Plane plane = planes[0];

                                // Assumption: Image has only one plane.
                                ByteBuffer byteBuffer = plane.getBuffer();
                                // The row stride is passed because rows can be padded beyond width
                                // times four bytes of RGBA; the sink's success result is what the
                                // debug overlay counts.
                                if (listener != null && byteBuffer != null) {
                                    boolean success = listener.sendByteBuffer(
                                        byteBuffer,
                                        captureWidth,
                                        captureHeight,
                                        plane.getRowStride(),
                                        0,
                                        3);

                                    DebugOverlay overlay = ScreencastEncoder.this.overlay;
                                    if (overlay != null) {
                                        overlay.recordFrame(success);
                                        ScreencastView view = viewRef.get();
                                        if (view != null) {
                                            view.postInvalidate();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failing frame is logged and skipped while capture keeps running.
                            Universal.getLog().logThrowable(e);
                        }

                        // Released after the try so the permit comes back even when the frame
                        // threw.
                        if (acquiredSemaphore != null) {
                            acquiredSemaphore.release();
                        }
                    }
                }
            }, backgroundHandler);

            // Mirrors the screen at the capture size and screen density into the reader's surface,
            // which is what makes frame callbacks start.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                "universal_screencast",
                captureResX,
                captureResY,
                screenMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                imageReader.getSurface(),
                null,
                null
            );

            // Set last, so frames produced while setting up are discarded by the callback.
            recording = true;
            return true;
        }

        public boolean stopCapture() {
            if (!recording) {
                return false;
            }

            // Cleared before the listener is removed and the lock taken, so a callback already
            // queued exits without sending.
            recording = false;

            imageReader.setOnImageAvailableListener(null, null);

            // Waits for a frame callback holding the lock before the display, projection, reader
            // and thread are torn down.
            synchronized (lock) {
                virtualDisplay.release();
                virtualDisplay = null;

                mediaProjection.stop();
                mediaProjection = null;

                imageReader.close();
                imageReader = null;

                handlerThread.quit();
                handlerThread = null;
                backgroundHandler = null;
            }

            return true;
        }

        /**
         * Afterwards startCapture and ensureStarted return false until start() stores new data.
         */
        public void clearProjectionData() {
            this.resultCode = 0;
            this.resultData = null;
        }
    }

    /**
     * Full-screen overlay that renders remote drawings and the debug overlay, and receives remote
     * pointer events from the bound call.
     */
    private class ScreencastView extends View implements ScreenshareModule.PointerReceiver {
        final DebugOverlay  overlay = new DebugOverlay();
        final Drawing drawing;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Always takes the screen size and ignores the specs it is given, so drawings map to
            // the whole display.
            Point displaySize = AndroidUtils.getScreenSize(windowManager);
            setMeasuredDimension(displaySize.x, displaySize.y);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            super.onSizeChanged(w, h, oldW, oldH);
            drawing.onSizeChanged(w, h);
            overlay.setScreenSize(w, h);

            // Lets the manager restart capture when the overlay is resized.
            ScreencastManager.this.onSurfaceSizeChanged(w, h, oldW, oldH);
        }

        public ScreencastView(Context context) {
            super(context);
            overlay.attachView(this);
            overlay.setVisible(Boolean.TRUE.equals(Universal.getSettings().onScreenDisplay().get()));
            drawing = new Drawing( getContext() );
        }

        public void clear() {
            drawing.erase();
            invalidate();
        }

        /**
         * Replays annotation commands scaled to the view's current size; postInvalidate allows
         * calls from threads other than the main one.
         */
        public void drawActions(int code, List<CommandParser> commands ) {
            int width  = getWidth();
            int height = getHeight();
            AnnotationController.replayAnnotations(code, commands, drawing, width, height);
            postInvalidate();
        }

        public void configure(CallContext callContext) {
            drawing.configure(callContext.params.getRole());
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Each time the overlay is added to the window manager it starts with an empty
            // drawing.
            clear();
        }

        @Override
        protected void onDraw(Canvas ca) {
            super.onDraw(ca);
            drawing.draw(ca);
            overlay.draw(ca);
        }

        /**
         * Coordinates arrive normalized to the view and are scaled by its size: 0.5, 0.25 on a
         * 1080x2400 view become 540, 600. Action 14 posts the unscaled values as a location event,
         * and ids not listed are ignored.
         */
        @Override
        public void onPointer(float normalizedX, float normalizedY, int actionId ) {
            int width  = getWidth();
            int height = getHeight();
            switch ( actionId ) {
                case 0:
                    drawing.performRemotePointer(normalizedX * width, normalizedY * height);
                    postInvalidate();
                    break;
                case 1:
                    drawing.performRemoteDraw(normalizedX * width, normalizedY * height);
                    postInvalidate();
                    break;
                case 2:
                    drawing.performRemoteDrop(normalizedX * width, normalizedY * height);
                    postInvalidate();
                    break;
                case 15:
                    drawing.erase();
                    postInvalidate();
                    break;
                case 14:
                    Rtcc.instance().bus().post(new CallOverlay.LocationEvent(normalizedX, normalizedY));
                    break;
            }
        }
    }

    /**
     * Double-checked locking on the volatile field creates one instance; only the first caller's
     * context is used, reduced to its application context.
     */
    public static ScreencastManager getInstance(Context context) {
        if ( null == instance ) {
            synchronized ( ScreencastManager.class ) {
                if ( null == instance ) {
                    instance = new ScreencastManager(context);
                }
            }
        }
        return instance;
    }

    private void onSurfaceSizeChanged(int w, int h, int oldW, int oldH) {
        // Zero sizes, including the first layout where the old size is zero, are ignored, so
        // adding the overlay right after capture started does not restart it; later resizes
        // restart capture at the new size.
        boolean surfaceValid = w != 0 && h != 0 && oldW != 0 && oldH != 0;
        if (!surfaceValid) {
            return;
        }

        encoder.ensureStarted();
    }

    /**
     * Sets this manager as the producer of the given
     * {@link net.midanex.sdk.ScreenshareModule ScreenshareModule}. If the overlay permission is
     * missing, a notification asking for it is shown instead.
     *
     * @param context           Context
     * @param screenshareModule The media session.
     * @param callContext       CallContext.
     */
    public static void start(Context context, int resultCode, Intent resultData, ScreenshareModule screenshareModule, CallContext callContext) {
        // The instance exists even when permission is missing; in that case the notification is
        // shown and the producer is not set, so nothing from this call can start capture.
        ScreencastManager screencast = ScreencastManager.getInstance(context);
        if (!AndroidUtils.canDrawOverlays(context)) {
            UniversalNotification.OVERLAY_PERMISSION_REQUIRED.show(context);
            return;
        }

        UniversalNotification.OVERLAY_PERMISSION_REQUIRED.cancel(context);

        screencast.view.configure(callContext);
        screencast.encoder.setProjectionData(resultCode, resultData);
        // Registered last, once the view's role and the projection data are in place for onBind
        // and onStart.
        screenshareModule.setProducer(screencast);
    }

    /**
     * Clears the MediaProjection result data kept by the screencast manager.
     *
     * @param context Context
     */
    public static void resetProjection(Context context) {
        ScreencastManager screencastManager = ScreencastManager.getInstance(context);
        screencastManager.encoder.clearProjectionData();
    }

    private WindowManager.LayoutParams createLayoutParams() {
        Point screenSize = AndroidUtils.getScreenSize(windowManager);
        // Covers the full screen from the top-start corner in a transparent format, so only drawn
        // pixels hide the apps below.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            screenSize.x,
            screenSize.y,
            getOverlayType(),
            OVERLAY_FLAGS,
            PixelFormat.TRANSPARENT );
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    private static volatile ScreencastManager instance;

    /**
     * Not focusable and not touchable, so input goes to the apps beneath; the layout flags let the
     * overlay extend to the screen edges and over system bar areas.
     */
    private static final int OVERLAY_FLAGS =
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

    @SuppressLint("InlinedApi")
    private static int getOverlayType() {
        // From Android O, apps must use TYPE_APPLICATION_OVERLAY for such windows; older versions
        // use the system overlay type.
        return AppInfo.isAtLeastO() ?
               WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
               WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    /**
     * Removes the overlay view and adds it again, keeping its layout params.
     */
    static void relayoutView() {
        // Runs only while sharing, and on the main handler where the window manager calls are
        // made. Params already on the view are reused, so the re-added view keeps its size and
        // flags.
        if ( instance != null && instance.started ) {
            instance.handler.post(new Runnable() {
                @Override public void run() {
                    WindowManager.LayoutParams params;
                    ViewGroup.LayoutParams layoutParams = instance.view.getLayoutParams();
                    if ( layoutParams instanceof WindowManager.LayoutParams ) {
                        params = (WindowManager.LayoutParams)layoutParams;
                    }
                    else {
                        params = instance.createLayoutParams();
                    }
                    ViewUtils.removeViewSilently  (instance.windowManager, instance.view,        true  );
                    ViewUtils.addViewSilently     (instance.windowManager, instance.view, params       );
                }
            } );
        }
    }

    private void startScreencast() {
        // Nothing is announced or shown when capture did not start, for example without projection
        // data.
        if (!encoder.startCapture()) {
            return;
        }

        DataChannelAction.STARTED_SCREENCAST.send();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Adding the view triggers a size change from zero, which onSurfaceSizeChanged
                // ignores.
                ViewUtils.addViewSilently(windowManager, view, createLayoutParams());
            }
        });
    }

    private void stopScreencast() {
        // Returns early when capture was not running, so the stop message is sent at most once per
        // started capture.
        if (!encoder.stopCapture()) {
            return;
        }

        DataChannelAction.STOPPED_SCREENCAST.send();

        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.removeViewSilently(windowManager, view, false);
            }
        });
    }

    public void clearView() {
        if ( null != view ) {
            view.clear();
        }
    }

    public void drawActions(int mode, List<CommandParser> commands ) {
        view.drawActions( mode, commands);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void onBind(Call call, Sink.ScreenshareSink sink) {
        // Supplies the sink and the share profile that limits the capture size; frames reach the
        // sink only after this binding.
        this.call = call;
        call.getScreenshare().setPointerReceiver(view);
        view.overlay.onCallUpdate(call);
        encoder.attach(sink, view);
        encoder.setConfig(call.getParameters().getShareProfile());
    }

    @Override
    public void onStart() {
        started = true;
        CapabilityManager.getInstance()
            .presetNoSync();
        view.overlay.showFpsOverlay();
        startScreencast();
    }

    @Override
    public void onStop() {
        stopScreencast();
        started = false;
        CapabilityManager.getInstance()
            .presetNoGa();
        view.overlay.hideFpsOverlay();
    }

    @Override
    public void onUnbind() {
        // Releases the pointer receiver only when a call was bound, and detaches the sink so
        // frames captured afterwards are not sent.
        view.overlay.reset();
        if (call != null) {
            call.getScreenshare().releasePointerReceiver();
            call = null;
        }
        encoder.detach();
    }
}
