/*
 * Receives shared-screen frames from a call and draws the latest bitmap into the view, with
 * two-finger pan and pinch zoom, plus a drawing layer for pointer and drawing events sent to and
 * received from the remote side. onFrame swaps in the newest bitmap and, when its size changes,
 * posts a rescale that recomputes dst and resets the zoom bounds. onDraw rebuilds dstCopy from
 * dst, the drag offset and the zoom, clamps it to the view, and then draws the bitmap and the
 * drawing layer into it. dstCopy is shared with PointerTouchHandler, so local touches map onto the
 * rectangle actually shown. onUnbind uses the screenshare module stored by onBind, so binding must
 * come first.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Keep;

import com.lanmezo.universal.internal.request.CapabilityManager;
import com.lanmezo.universal.m.CallContext;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.FrameConsumer;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ScaleType;
import net.midanex.sdk.camera.ViewUtils2;

/**
 * {@link View} used to consume Screenshare {@link Frame}s
 * and also draw them to this view.
 */
@Keep
public class MyScreenshareConsumerView extends View implements FrameConsumer, PointerTouchHandler.LocalPointerListener, ScreenshareModule.PointerReceiver {

    private static final Logger log = Logger.getLogger(Logger.Category.SCREENSHARE_CONSUMER);

    private final Paint bitmapPaint = new Paint();
    /**
     * Rectangle the bitmap fills at zoom 1, written by computeScaledRect in updateScaling from
     * scaleType, bitmap size and view size; emptied on unbind.
     */
    private final RectF dst = new RectF();

    /**
     * Rectangle actually drawn each pass, after pan, zoom and clamping. The same instance is given
     * to PointerTouchHandler, so its contents must stay valid between draws.
     */
    private final RectF dstCopy = new RectF();

    private final DebugOverlay debug;

    /**
     * Most recent frame bitmap, held by reference from the Frame; null before the first frame and
     * after unbind.
     */
    private Bitmap bitmap;
    private ScaleType scaleType = ScaleType.FIT;
    private boolean isStarted;

    private Call call;
    private ScreenshareModule screenshare;

    private PointerTouchHandler localTouchEventListener;

    private String who;

    public MyScreenshareConsumerView(Context context) {
        super(context);
        debug = new DebugOverlay();
        init();
    }

    public MyScreenshareConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        debug = new DebugOverlay();
        init();
    }

    public MyScreenshareConsumerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        debug = new DebugOverlay();
        init();
    }

    /**
     * Returns early in edit mode, so the gesture objects, the drawing layer and the touch handler
     * stay null in layout previews.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }
        who = ViewUtils2.describeViewId(this);
        bitmapPaint.setAntiAlias(false);
        debug.attachView(this);

        localTouchEventListener = new PointerTouchHandler(this, dstCopy);
        scaleGestureListener = new ScaleGestureListener();
        scaleGestureDetector = new ScaleGestureDetector(getContext(), scaleGestureListener);
        dragGestureDetector = new DragGestureDetector();

        // Turns off quick scale (double tap then drag) so only a two-finger pinch changes the
        // zoom; the setter exists from API 19.
        if (Build.VERSION.SDK_INT >= 19) { // KITKAT
            scaleGestureDetector.setQuickScaleEnabled(false);
        }
        drawing = new Drawing(getContext());
    }

    /**
     * Held as one field so that repeated posts reuse the same Runnable.
     */
    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    private void postRequestLayout() {
        post(requestLayoutRunnable);
    }

    /**
     * Posted from onFrame so dst is recomputed on the UI thread before layout is requested.
     */
    private final Runnable updateScalingRunnable = new Runnable() {
        @Override
        public void run() {
            updateScaling();
            requestLayout();
        }
    };

    // Local pointer events

    @Override
    public void onLocalPointer(float xNorm, float yNorm, boolean isSending) {
        // Mode 0 is a pointer move; the same codes are decoded in onPointer.
        send(isSending, xNorm, yNorm, 0);
    }

    @Override
    public void onLocalDraw(float xNorm, float yNorm, boolean isSending) {
        send(isSending, xNorm, yNorm, 1);
    }

    @Override
    public void onLocalDrop(float xNorm, float yNorm) {
        // A drop is sent whenever a module is bound, without an isSending check.
        send(true, xNorm, yNorm, 2);
    }

    /**
     * Events are dropped when not sending or when no screenshare module is bound.
     */
    private void send(boolean isSending, float xNorm, float yNorm, int mode) {
        if (isSending && screenshare != null) {
            screenshare.sendPointer(xNorm, yNorm, mode);
        }
    }

    @Override
    public void onPointer(float xNorm, float yNorm, int mode) {
        // Remote coordinates are normalized and scaled by the unzoomed dst size; for example, dst
        // 800x600 with xNorm 0.25 and yNorm 0.5 gives (200, 300).
        final float w = dst.width();
        final float h = dst.height();

        // 0: move, 1: draw, 2: drop, 15: clear
        switch (mode) {
            case 0:
                drawing.performRemotePointer(w * xNorm, h * yNorm);
                postInvalidate();
                break;
            case 1:
                drawing.performRemoteDraw(w * xNorm, h * yNorm);
                postInvalidate();
                break;
            case 2:
                drawing.performRemoteDrop(w * xNorm, h * yNorm);
                postInvalidate();
                break;
            case 15:
                erase();
                postInvalidate();
                break;
            // Unknown modes are ignored and cause no redraw.
            default:
                break;
        }
    }

    /**
     * The drawing layer is set up from the role in the call parameters.
     */
    public void configure(CallContext callContext) {
        drawing.configure(callContext.params.getRole());
    }

    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    // Accessors

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public boolean isDebugEnabled() {
        return debug.isVisible();
    }

    public boolean isFilterBitmap() {
        return bitmapPaint.isFilterBitmap();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    // FrameConsumer

    @Override
    public void onBind(Call call) {
        if (log.isDebugEnabled()) {
            log.debugFormat("onBind() %s", who);
        }
        // Stores the call and its screenshare module, then registers this view to receive remote
        // pointer events.
        this.call = call;
        this.screenshare = call.getScreenshare();
        debug.onCallUpdate(call);
        screenshare.setPointerReceiver(this);
        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.isDebugEnabled()) {
            log.debugFormat("onUnbind() %s", who);
        }
        // Unregisters first while screenshare is still set; clearing bitmap stops onDraw from
        // drawing a frame, and emptying dst leaves zero-sized remote coordinates.
        screenshare.releasePointerReceiver();
        call = null;
        screenshare = null;
        bitmap = null;
        dst.setEmpty();
        debug.reset();
        postRequestLayout();
        postInvalidate();
    }

    @Override
    public void onFrame(Frame frame) {
        debug.onFrame();
        // Only a size change triggers a rescale. A first frame of 1280x720 has no previous bitmap,
        // so it posts updateScalingRunnable; a later 1280x720 frame only redraws.
        final Bitmap prevBitmap = bitmap;
        Bitmap newBitmap = frame.bitmap;
        int newBitmapWidth = newBitmap.getWidth();
        int newBitmapHeight = newBitmap.getHeight();
        bitmap = newBitmap;
        if (prevBitmap == null || prevBitmap.getWidth() != newBitmapWidth || prevBitmap.getHeight() != newBitmapHeight) {
            debug.setStreamInfo(newBitmapWidth, newBitmapHeight, false);
            post(updateScalingRunnable);
            postInvalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    public void onStart() {
        if (log.isDebugEnabled()) {
            log.debugFormat("onStart() %s", who);
        }
        this.isStarted = true;
        // onStart and onStop call opposite presets on the shared CapabilityManager and show or
        // hide the FPS overlay.
        CapabilityManager capabilityManager = CapabilityManager.getInstance();
        capabilityManager.presetNoNs();
        debug.showFpsOverlay();
    }

    @Override
    public void onStop() {
        if (log.isDebugEnabled()) {
            log.debugFormat("onStop() %s", who);
        }
        this.isStarted = false;
        CapabilityManager capabilityManager = CapabilityManager.getInstance();
        capabilityManager.presetAddNsRemove();
        debug.hideFpsOverlay();
        postInvalidate();
    }

    // Overrides

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The zoom and pan detectors receive the event only when the pointer handler consumes it;
        // otherwise default View handling applies.
        if (localTouchEventListener.onTouch(this, event)) {
            scaleGestureDetector.onTouchEvent(event);
            dragGestureDetector.handleTouch(event);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (localTouchEventListener.onHover(this, event)) {
            return true;
        } else {
            return super.onHoverEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Bitmap bitmap = this.bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            // dstCopy is rebuilt from dst on every draw so pan and zoom are applied once, not
            // compounded from the previous frame.
            dstCopy.set(dst);
            dstCopy.offset(dragGestureDetector.offsetX, dragGestureDetector.offsetY);

            // The zoom is applied after the offset, around the offset rectangle's center.
            scale(dstCopy, scaleGestureListener.scale);

            // Clamping runs last because it needs the final zoomed rectangle; it also writes the
            // correction back into the drag offsets so the next draw starts in bounds.
            dragGestureDetector.keepInBounds();

            // A null source rect draws the whole bitmap into dstCopy.
            net.midanex.sdk.camera.ViewUtils2.drawBitmapToRectF(canvas, bitmap, null, dstCopy, bitmapPaint);
            drawing.draw(canvas, dstCopy);
        }
        debug.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        debug.setScreenSize(w, h);
        // A new view size changes the fitted dst, which also resets the zoom bounds.
        updateScaling();
    }

    // Properties

    public void setDebugEnabled(boolean debugEnabled) {
        if (log.isDebugEnabled()) {
            log.debugFormat("setDebugEnabled(%b) %s", debugEnabled, who);
        }
        debug.setVisible(debugEnabled);
        invalidate();
    }

    public void setFilterBitmap(boolean filterBitmap) {
        if (log.isDebugEnabled()) {
            log.debugFormat("setFilterBitmap(%b) %s", filterBitmap, who);
        }
        bitmapPaint.setFilterBitmap(filterBitmap);
        invalidate();
    }

    public void setScaleType(ScaleType scaleType) {
        if (log.isDebugEnabled()) {
            log.debugFormat("setScaleType(%s) %s", scaleType, who);
        }
        this.scaleType = scaleType;
        updateScaling();
        invalidate();
    }

    private Drawing drawing;

    // MyScreenshareConsumerView

    private void updateScaling() {
        Bitmap frame = this.bitmap;
        if (frame == null) {
            return;
        }
        // computeScaledRect writes dst and returns the fit scale. setScaleBounds then resets the
        // zoom to 1, and the drawing layer is resized to dst in whole pixels.
        float scale = net.midanex.sdk.camera.ViewUtils2.computeScaledRect(scaleType, dst, frame.getWidth(), frame.getHeight(), getWidth(), getHeight());
        scaleGestureListener.setScaleBounds(scale);
        drawing.onSizeChanged(((int) dst.width()), ((int) dst.height()));
    }

    /**
     * With a live frame, the result is a mutable copy at the bitmap's own resolution, with the
     * drawing layer fitted to the full bitmap and unaffected by pan or zoom. Without a frame, it
     * renders the view itself and returns null before the view has a size.
     */
    public Bitmap snapshot() {
        Bitmap r;
        if (bitmap != null && !bitmap.isRecycled()) {
            r = bitmap.copy(bitmap.getConfig(), true);
            Canvas canvas = new Canvas(r);
            drawing.draw(canvas, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        } else {
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            r = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(r);
            draw(c);
        }
        return r;
    }

    /**
     * Grows or shrinks the rectangle about its center. For example, (0,0,100,50) at scale 2 gives
     * dw 50 and dh 25, resulting in (-50,-25,150,75).
     */
    private static void scale(RectF editBounds, float scale) {
        float width = editBounds.width();
        float height = editBounds.height();

        float dw = (scale * width - width) / 2;
        float dh = (scale * height - height) / 2;

        float left = editBounds.left - dw;
        float top = editBounds.top - dh;
        float right = editBounds.right + dw;
        float bottom = editBounds.bottom + dh;
        editBounds.set(left, top, right, bottom);
    }

    public class DragGestureDetector {

        boolean dragging = false;

        float offsetX;
        float offsetY;
        float lastX;
        float lastY;
        float prevX;
        float prevY;

        int touchSlop;

        public DragGestureDetector() {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }

        /**
         * On each axis, a rectangle no larger than the view is centered. A larger one leaving a
         * gap at the bottom or right is moved flush to that edge, and one leaving a gap at the top
         * or left is moved to 0. The view size is halved in integers: height 1000 with a 600-tall
         * rectangle centered at y 400 gives a shift of 100.
         */
        private void keepInBounds() {
            if (dstCopy.height() <= getHeight()) {
                float dx = getHeight() / 2 - dstCopy.centerY();
                dstCopy.offset(0, dx);
                offsetY += dx;
            } else if (dstCopy.top < 0 && dstCopy.bottom < getHeight()) {
                float dx = getHeight() - dstCopy.bottom;
                dstCopy.offset(0, dx);
                offsetY += dx;
            } else if (dstCopy.bottom > getHeight() && dstCopy.top > 0) {
                float dx = -dstCopy.top;
                dstCopy.offset(0, dx);
                offsetY += dx;
            }

            if (dstCopy.width() < getWidth()) {
                float dx = getWidth() / 2 - dstCopy.centerX();
                dstCopy.offset(dx, 0);
                offsetX += dx;
            } else if (dstCopy.left < 0 && dstCopy.right < getWidth()) {
                float dx = getWidth() - dstCopy.right;
                dstCopy.offset(dx, 0);
                offsetX += dx;
            } else if (dstCopy.right > getWidth() && dstCopy.left > 0) {
                float dx = -dstCopy.left;
                dstCopy.offset(dx, 0);
                offsetX += dx;
            }
        }

        /**
         * Panning uses the first pointer's position during multi-pointer moves. It starts once
         * that pointer is more than touchSlop from where the second finger went down, and each
         * move then adds the change since the previous event to the offsets.
         */
        public boolean handleTouch(MotionEvent e) {
            final int pointerCount = e.getPointerCount();
            final float x = e.getX();
            final float y = e.getY();

            final int action = e.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    prevX = x;
                    prevY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pointerCount == 1) {
                        if (dstCopy.contains(x, y)) {
                            Math.abs(x - dstCopy.left);
                            dstCopy.width();
                            Math.abs(y - dstCopy.top);
                            dstCopy.height();
                        }
                    } else {
                        float dx = x - lastX;
                        float dy = y - lastY;
                        if (dragging || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            dragging = true;
                            offsetX += x - prevX;
                            offsetY += y - prevY;
                            postInvalidate();
                        }
                        prevX = x;
                        prevY = y;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    lastX = x;
                    lastY = y;
                    float s = scaleGestureDetector.getCurrentSpan();
                    float fx = scaleGestureDetector.getFocusX();
                    float fy = scaleGestureDetector.getFocusY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting the last finger or a cancel ends the drag, so the next drag must
                    // pass the slop again.
                    dragging = false;
                    break;
            }
            return true;
        }
    }

    private ScaleGestureDetector scaleGestureDetector;
    private ScaleGestureListener scaleGestureListener;
    private DragGestureDetector dragGestureDetector;

    public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float scale = 1.0f;
        private float minScale = 1.0f;
        private float maxScale = 1.0f;
        private boolean scaling = false;

        /**
         * The zoom is reset to 1 and may grow to twice the larger of 1 and the inverse of the fit
         * scale. A fit scale of 0.5 allows up to 4, and a fit scale of 1.5 allows up to 2.
         */
        public void setScaleBounds(float scale) {
            this.scale = 1.0f;
            this.minScale = 1.0f;
            this.maxScale = 2.0f * Math.max(1.0f, 1.0f / scale);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float diffFromIdentity = Math.abs(scaleFactor - 1.0f);
            // A pinch must first differ from 1 by at least 0.15; once scaling, 0.001 is enough.
            // Returning false lets the detector keep accumulating the factor, so the starting
            // threshold applies to the total change.
            double treshold = scaling ? 0.001 : 0.15;
            if (diffFromIdentity < treshold) {
                return false;
            }
            scaling = true;
            // The new zoom is clamped to the bounds; scale 1.8 times factor 1.5 with a max of 4
            // gives 2.7.
            scale = Math.min(Math.max(minScale, scale * scaleFactor), maxScale);
            postInvalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Reset so the next pinch needs the larger starting threshold again.
            scaling = false;
            super.onScaleEnd(detector);
        }
    }
}
