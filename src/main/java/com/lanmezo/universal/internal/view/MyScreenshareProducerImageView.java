/*
 * Shows a still picture in an ImageView and streams it as screenshare frames into a sink, with the
 * strokes of a shared Drawing layered on top. Loading a URI first runs a Glide request into the
 * view that also records the source size. A second, off-view request then fetches a copy sized by
 * Sink.computeScale against 2073600 pixels, and that copy becomes the off-screen frame source.
 * While started, a handler thread renders that bitmap plus the Drawing into the sink about every
 * 200 ms, until onStop queues a quit. Local touches and remote pointer events scale normalized
 * coordinates to view pixels and feed the same Drawing, which both onDraw and every sent frame
 * use.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Keep;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.request.CapabilityManager;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.Sink;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.camera.IntPair;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ViewUtils2;

/**
 * Local touch events arrive through PointerTouchHandler.LocalPointerListener and remote ones
 * through ScreenshareModule.PointerReceiver. Frames leave through the ScreenshareProducer
 * lifecycle of onBind, onStart, onStop and onUnbind.
 */
@SuppressLint("AppCompatCustomView")
@Keep
public class MyScreenshareProducerImageView extends ImageView implements ScreenshareProducer, PointerTouchHandler.LocalPointerListener, ScreenshareModule.PointerReceiver {

    /**
     * Static so the nested static listener classes can log with it as well.
     */
    private static final Logger log = Logger.getLogger(Logger.Category.SCREENSHARE_PRODUCER);

    /**
     * Receives screen, source and stream sizes plus per-frame results, and is painted over the
     * picture in onDraw when visible.
     */
    private final DebugOverlay debug = new DebugOverlay();
    /**
     * Read and written on the UI thread by touch, pointer and onDraw, and drawn into every
     * outgoing frame on the sender thread.
     */
    private Drawing drawing;
    private PointerTouchHandler localTouchEventListener;
    /**
     * Created in onStart on the looper of senderHandlerThread; message 1 sends a frame and message
     * 0 releases and quits.
     */
    private SenderHandler senderHandler;
    private HandlerThread senderHandlerThread;
    /**
     * Written by useBitmap from Glide callbacks, read by the sender thread, and set to null only
     * in releaseAndQuit.
     */
    private OffScreenBitmap offScreenBitmap;
    /**
     * Gates both Glide result callbacks and the rescheduling of frames after a render.
     */
    private boolean isStarted;
    /**
     * Kept so onStart can reload the picture after a stop; unloadUri clears it.
     */
    private Uri pictureUri;
    private ScreenshareModule screenshare;
    /**
     * Null before onBind and after onUnbind; in that state sendFrame only reschedules itself.
     */
    private Sink.ScreenshareSink sink;
    private String who;

    /**
     * Returns early in the layout editor, so none of the helpers exist there.
     */
    private void init() {
        if (isInEditMode()) return;
        who = ViewUtils2.describeViewId(this);
        debug.attachView(this);
        localTouchEventListener = new PointerTouchHandler(this);
        drawing = new Drawing(getContext());
    }

    /**
     * First loading step: it recycles the previous frame's target so the sender stops using it. It
     * then loads pictureUri into this view while SizeHoldingStrategy writes the decoded source
     * size into sizeHolder, which InitialBitmapListener passes to loadRawData.
     */
    private void loadInitialData() {
        if (offScreenBitmap != null) {
            offScreenBitmap.recycle();
        }

        IntPair sizeHolder = new IntPair(0, 0);

        RequestListener<Bitmap> targetListener = new InitialBitmapListener(this, sizeHolder);
        RequestBuilder<Bitmap> builder = Glide.with(getContext().getApplicationContext()).asBitmap().load(pictureUri)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate().downsample(new SizeHoldingStrategy(sizeHolder)));
        builder.listener(targetListener).into(this);
    }

    // Compute actual size and load image
    private void loadRawData(final Bitmap unused, IntPair sizeHolder) {
        // Skipped once stopped, so no second request starts after onStop.
        if (!isStarted()) {
            return;
        }

        // Compute downsample image size: use measured source sizes, or the bitmap's own sizes
        int width = sizeHolder.first > 0 ? sizeHolder.first : unused.getWidth();
        int height = sizeHolder.second > 0 ? sizeHolder.second : unused.getHeight();
        // 2073600 = 1920 * 1080 pixels
        double ratio = Sink.computeScale(width, height, 2073600);

        debug.setSourceSize(width, height);

        // Example: a ratio of 0.5 on a 4000x3000 source gives a 2000x1500 target; floor keeps the
        // result from rounding above the scaled size.
        int scaledWidth = (int) Math.floor(width * ratio);
        int scaledHeight = (int) Math.floor(height * ratio);

        log.debug("DownsampleStrategy resizing from source=[" + width + "x" + height + "] to target=[" + scaledWidth + "x" + scaledHeight + "] at ratio=" + ratio);

        // override bounds the longer side and centerInside keeps the aspect ratio, while
        // DownsampleScaleStrategy picks the actual scale from the source size.
        RequestOptions raw = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .override(Math.max(scaledWidth, scaledHeight))
                .centerInside()
                .downsample(new DownsampleScaleStrategy(scaledWidth, scaledHeight));

        // submit() loads without a view target, so this result never replaces the displayed image;
        // the initial bitmap is handed over as the fallback for a failed load.
        RequestBuilder<Bitmap> builder = Glide.with(getContext().getApplicationContext()).asBitmap().load(pictureUri).apply(raw)
                .listener(new RawBitmapListener(this, unused));
        builder.submit();
    }

    /**
     * Ignored while stopped. The old target is recycled under OffScreenBitmap's lock, so a
     * concurrent render either finishes its frame or sees the recycled target and skips it.
     */
    private void useBitmap(Bitmap bitmap) {
        if (!isStarted()) {
            return;
        }

        if (offScreenBitmap != null) {
            offScreenBitmap.recycle();
        }
        offScreenBitmap = new OffScreenBitmap(bitmap);
        debug.setStreamInfo(offScreenBitmap.getTargetWidth(), offScreenBitmap.getTargetHeight(), true);
    }

    public void configure(CallContext context) {
        drawing.configure(context.params.getRole());
    }

    /**
     * postInvalidate lets this run from any thread, including remote pointer callbacks.
     */
    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    public boolean isDebugEnabled() {
        return debug.isVisible();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * The load is posted so it runs on the UI thread once layout has given the view a size for the
     * debug overlay. Passing false skips announcing the picture on the data channel, as onStart
     * and restore do.
     */
    public void loadUri(Uri uri, boolean fireStatusDataChannel) {
        if (fireStatusDataChannel) {
            DataChannelAction.STARTED_PICTURE.send();
        }

        this.pictureUri = uri;
        post(new Runnable() {
            @Override
            public void run() {
                debug.setScreenSize(getWidth(), getHeight());
                loadInitialData();
            }
        });
    }


    /**
     * Registering as pointer receiver is what routes remote onPointer calls here; the stored sink
     * is read by the sender thread on each frame.
     */
    @Override
    public void onBind(Call call, Sink.ScreenshareSink sink) {
        if (log.isDebugEnabled()) {
            log.debugFormat("onBind() %s", who);
        }

        // Register this view as the pointer receiver of the screenshare module
        screenshare = call.getScreenshare();
        screenshare.setPointerReceiver(this);

        // Bind the sink to the local view
        this.sink = sink;

        debug.onCallUpdate(call);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The picture is drawn first, then the strokes, then the debug overlay on top.
        super.onDraw(canvas);
        drawing.draw(canvas);
        debug.draw(canvas);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (localTouchEventListener.onHover(this, event)) {
            return true;
        }

        return super.onHoverEvent(event);
    }

    /**
     * x and y are fractions of the view size: x 0.25 on a 400 px wide view draws at 100 px.
     */
    @Override
    public void onLocalDraw(float x, float y, boolean last) {
        drawing.performLocalDraw(x * getWidth(), y * getHeight());
        postInvalidate();
    }

    @Override
    public void onLocalDrop(float x, float y) {
        drawing.performLocalDrop(x * getWidth(), y * getHeight());
        // Also raises a long click, so any OnLongClickListener on the view reacts to a drop.
        performLongClick();
        postInvalidate();
    }

    @Override
    public void onLocalPointer(float x, float y, boolean move) {
        postInvalidate();
    }

    /**
     * Scales the drawable's intrinsic size by the smaller fit ratio, keeping its aspect ratio.
     * Example: a 400x300 drawable in a 1000x1000 spec gives sx 2.5, sy about 3.33, s 2.5 and a
     * measured size of 1000x750.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int dw = d.getIntrinsicWidth();
            int dh = d.getIntrinsicHeight();
            int vw = View.MeasureSpec.getSize(widthMeasureSpec);
            int vh = View.MeasureSpec.getSize(heightMeasureSpec);
            float sx = vw / (float) dw;
            float sy = vh / (float) dh;
            float s = Math.min(sx, sy);
            setMeasuredDimension(Math.round(dw * s), Math.round(dh * s));
        }
    }

    /**
     * Uses the same normalized coordinates as local events: type 0 moves the pointer, 1 draws, 2
     * drops, 15 erases, and any other type is ignored.
     */
    @Override
    public void onPointer(float x, float y, int type) {
        int vw = getWidth();
        int vh = getHeight();

        switch (type) {
            case 0:
                // Pointer case
                drawing.performRemotePointer(x * vw, y * vh);
                postInvalidate();
                break;
            case 1:
                // Draw case
                drawing.performRemoteDraw(x * vw, y * vh);
                postInvalidate();
                break;
            case 2:
                // Drop case
                drawing.performRemoteDrop(x * vw, y * vh);
                postInvalidate();
                break;
            case 15:
                // Erase case
                erase();
                postInvalidate();
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both helpers track the new size so that scaled coordinates and overlays match the view.
        drawing.onSizeChanged(w, h);
        debug.setScreenSize(w, h);
    }

    @SuppressLint("WrongThread")
    @Override
    public void onStart() {
        if (log.isDebugEnabled()) {
            log.debugFormat("onStart() %s", who);
        }

        isStarted = true;
        CapabilityManager.getInstance().presetNoNs();
        debug.showFpsOverlay();

        // A fresh thread starts on every onStart, and message 1 queues the first frame at once.
        senderHandlerThread = new HandlerThread("ImageSenderHandlerThread");
        senderHandlerThread.start();
        senderHandler = new SenderHandler(senderHandlerThread.getLooper());
        senderHandler.sendEmptyMessage(1);

        // Reloads the stored picture, because results that arrived while stopped were dropped by
        // loadRawData and useBitmap.
        if (pictureUri != null) {
            loadUri(pictureUri, false);
        }
    }

    /**
     * Needs a prior onStart, since senderHandler is created there.
     */
    @Override
    public void onStop() {
        if (log.isDebugEnabled()) {
            log.debugFormat("onStop() %s", who);
        }

        isStarted = false;
        CapabilityManager.getInstance().presetAddNsRemove();
        debug.hideFpsOverlay();
        // Drops queued frame messages so the quit message is next in line; releaseAndQuit then
        // recycles the frame and ends the thread.
        senderHandler.removeCallbacksAndMessages(null);
        senderHandler.sendEmptyMessage(0);
        postInvalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (localTouchEventListener.onTouch(this, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }


    /**
     * Needs a prior onBind, because screenshare is dereferenced here.
     */
    @Override
    public void onUnbind() {
        if (log.isDebugEnabled()) {
            log.debugFormat("onUnbind() %s", who);
        }

        // unbind all
        sink = null;
        screenshare.releasePointerReceiver();
        screenshare = null;
        // clear overlays
        debug.reset();
        postInvalidate();
    }

    /**
     * Shows again the picture stored in the call context, without announcing it.
     */
    public void restore(CallContext context) {
        Uri uri = context.display.url;
        if (uri != null) {
            loadUri(uri, false);
        }
    }

    public void setDebugEnabled(boolean enabled) {
        if (log.isDebugEnabled()) {
            log.debugFormat("setDebugEnabled(%b) %s", enabled, who);
        }
        debug.setVisible(enabled);
        invalidate();
    }

    /**
     * Prefers the source bitmap with strokes drawn onto a mutable copy. Otherwise it renders the
     * view at its current size, and returns null when the view has no size yet.
     */
    public Bitmap snapshot() {
        if (offScreenBitmap != null && offScreenBitmap.isValid()) {
            return offScreenBitmap.copySnapshot(drawing);
        }

        int width = getWidth(), height = getHeight();
        if (width > 0 && height > 0) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas targetCanvas = new Canvas(bitmap);
            draw(targetCanvas);
            return bitmap;
        }
        return null;
    }

    /**
     * Also runs when the initial load fails, announcing the stop on the data channel.
     */
    public void unloadUri() {
        pictureUri = null;
        setImageDrawable(null);
        erase();
        DataChannelAction.STOPPED_PICTURE.send();
    }

    /**
     * Every constructor ends in init.
     */
    public MyScreenshareProducerImageView(Context context) {
        super(context);
        init();
    }

    public MyScreenshareProducerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyScreenshareProducerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * Uses AT_LEAST's sizing unchanged and only records the first source size it is asked about.
     */
    private static class SizeHoldingStrategy extends DownsampleStrategy {

        /**
         * Filled on the first getScaleFactor call only, then read by loadRawData.
         */
        private final IntPair sizeHolder;

        private SizeHoldingStrategy(IntPair sizeHolder) {
            super();
            this.sizeHolder = sizeHolder;
        }

        @Override
        public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            return DownsampleStrategy.AT_LEAST.getSampleSizeRounding(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }

        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            if (sizeHolder.first == 0 && sizeHolder.second == 0) {
                sizeHolder.set(sourceWidth, sourceHeight);
            }
            return DownsampleStrategy.AT_LEAST.getScaleFactor(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }
    }

    /**
     * Scale strategy for the second request, built with the target size computed in loadRawData.
     */
    private static class DownsampleScaleStrategy extends DownsampleStrategy {

        private final double targetWidth;
        private final double targetHeight;

        DownsampleScaleStrategy(double width, double height) {
            super();
            this.targetWidth = width;
            this.targetHeight = height;
        }

        @Override
        public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            return DownsampleStrategy.CENTER_INSIDE.getSampleSizeRounding(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }

        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            // Comparing the longer and shorter sides lets a rotated match count: a 1080x1920
            // source against a 1920x1080 target returns 1.0.
            if (Math.max(sourceWidth, sourceHeight) == Math.max(targetWidth, targetHeight) && Math.min(sourceWidth, sourceHeight) == Math.min(targetWidth, targetHeight)) {
                return 1.0f;
            }

            // Otherwise the scale is recomputed from the source size and capped at 1.0, so the
            // picture is never enlarged.
            double ratio = Sink.computeScale(sourceWidth, sourceHeight, 2073600);
            return Math.min(1.0f, (float) ratio);
        }
    }

    private static class RawBitmapListener implements RequestListener<Bitmap> {

        /**
         * A weak reference, so a pending load does not keep the view alive.
         */
        private final WeakReference<MyScreenshareProducerImageView> viewRef;
        /**
         * The initial bitmap, used as the frame source if this load fails.
         */
        private final Bitmap bitmap;

        RawBitmapListener(MyScreenshareProducerImageView view, Bitmap unused) {
            viewRef = new WeakReference<>(view);
            bitmap = unused;
        }


        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            log.errorWithCause("Unable to load Raw resource", e);
            MyScreenshareProducerImageView view = viewRef.get();
            if (view != null && view.isStarted()) {
                view.useBitmap(bitmap);
            }
            // Returning true tells Glide the event is handled, so the target is not notified.
            return true;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            MyScreenshareProducerImageView view = viewRef.get();
            if (view != null && view.isStarted()) {
                view.useBitmap(resource);
            }
            return true;
        }
    }

    private static class InitialBitmapListener implements RequestListener<Bitmap> {

        private final WeakReference<MyScreenshareProducerImageView> viewRef;

        private final IntPair sizeHolder;

        InitialBitmapListener(MyScreenshareProducerImageView view, IntPair sizeHolder) {
            viewRef = new WeakReference<>(view);
            this.sizeHolder = sizeHolder;
        }


        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            // A failed first load clears the picture; returning false still lets Glide notify the
            // view target.
            log.errorWithCause("Unable to load Initial resource", e);
            MyScreenshareProducerImageView view = viewRef.get();
            if (view != null && view.isStarted()) {
                view.unloadUri();
            }
            return false;
        }

        /**
         * Returning false lets Glide also set the bitmap on this view, so it shows while
         * loadRawData starts the second request.
         */
        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            MyScreenshareProducerImageView view = viewRef.get();
            if (view != null && view.isStarted()) {
                view.loadRawData(resource, sizeHolder);
            }
            return false;
        }
    }

    /**
     * Pairs the loaded source bitmap with a target bitmap of at most 2073600 pixels, into which
     * each frame is redrawn before sending.
     */
    private static class OffScreenBitmap {
        private final Rect sourceRect, targetRect;
        private final Bitmap sourceBitmap, targetBitmap;
        private final Canvas targetCanvas;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        public int getTargetHeight() {
            return targetBitmap.getHeight();
        }

        /**
         * Strokes are drawn at the source's full size onto a mutable copy, leaving the source
         * untouched.
         */
        public Bitmap copySnapshot(Drawing drawing) {
            Bitmap copy = sourceBitmap.copy(sourceBitmap.getConfig(), true);
            Canvas canvas = new Canvas(copy);
            drawing.draw(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
            return copy;
        }

        /**
         * Clears the target, draws the source scaled into targetRect, adds the strokes and sends
         * the result. It returns false without sending once recycle has run, and the shared lock
         * keeps recycle from running mid-frame.
         */
        synchronized boolean renderTo(Drawing drawing, Sink.ScreenshareSink sink) {
            if (targetBitmap.isRecycled()) {
                return false;
            }
            targetBitmap.eraseColor(Color.TRANSPARENT);
            ViewUtils2.drawBitmapSafely(targetCanvas, sourceBitmap, null, targetRect, paint);
            drawing.draw(targetCanvas, targetRect);
            return sink.sendBitmap(targetBitmap);
        }

        public int getTargetWidth() {
            return targetBitmap.getWidth();
        }

        boolean isValid() {
            return !targetBitmap.isRecycled() && !sourceBitmap.isRecycled();
        }

        synchronized void recycle() {
            // Only the target bitmap is recycled; the source bitmap is kept.
            targetBitmap.recycle();
        }

        private OffScreenBitmap(Bitmap unused) {
            int width = unused.getWidth();
            int height = unused.getHeight();
            int sourceArea = width * height;

            sourceRect = new Rect(0, 0, width, height);

            // Example: 1920x1080 is exactly 2073600 pixels and keeps its size, while 2000x1500 is
            // 3000000 and gets a scaled target.
            if (sourceArea <= 2073600) {
                // No subsampling needed, keep the source size
                targetRect = new Rect(sourceRect);
            } else {
                // Subsampling is needed, compute a smaller target size
                double scale = Sink.computeScale(width, height, 2073600);
                int targetWidth = (int) Math.floor(width * scale);
                int targetHeight = (int) Math.floor(height * scale);
                targetRect = new Rect(0, 0, targetWidth, targetHeight);
            }

            this.sourceBitmap = unused;
            // The target uses the source's config, so the two bitmaps share a pixel format.
            this.targetBitmap = Bitmap.createBitmap(targetRect.width(), targetRect.height(), this.sourceBitmap.getConfig());
            this.targetCanvas = new Canvas(targetBitmap);
            Universal.getLog().debug("OffScreenBitmap " + sourceRect.toShortString() + " -> " + targetRect.toShortString());
        }

    }


    /**
     * An inner class, so the sender thread reaches the view's sink, drawing, debug overlay and
     * offScreenBitmap directly.
     */
    private class SenderHandler extends Handler {
        /**
         * Frame period in milliseconds.
         */
        private long delayMillis = 200;

        SenderHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the sender thread; quitting the looper stops any further messages from being
         * handled.
         */
        private void releaseAndQuit() {
            if (offScreenBitmap != null) {
                offScreenBitmap.recycle();
                offScreenBitmap = null;
            }
            senderHandlerThread.quit();
        }

        /**
         * Without a sink or a valid frame it retries after delayMillis, polling until both exist.
         * After a sent frame the render time is subtracted: a 50 ms render waits 150 ms, and a
         * render over 200 ms reschedules at once. After a render it reschedules only while
         * started.
         */
        private void sendFrame(Sink.ScreenshareSink sink, OffScreenBitmap bitmap) {
            if (sink == null || bitmap == null || !bitmap.isValid()) {
                sendEmptyMessageDelayed(1, delayMillis);
                return;
            }

            long then = SystemClock.elapsedRealtime();
            boolean success = bitmap.renderTo(drawing, sink);
            debug.recordFrame(success);

            if (debug.isVisible()) {
                postInvalidate();
            }

            if (isStarted()) {
                if (!success) {
                    sendEmptyMessageDelayed(1, delayMillis);
                } else {
                    long now = SystemClock.elapsedRealtime();
                    long remaining = Math.max(0, delayMillis - (now - then));
                    sendEmptyMessageDelayed(1, remaining);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message codes as queued by onStart, onStop and sendFrame; unknown codes fall
                // through to Handler.
                case 0:
                    releaseAndQuit();
                    break;
                case 1:
                    sendFrame(sink, offScreenBitmap);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
