/*
 * Android view that shows the bitmaps of a received screenshare stream. The call layer binds it,
 * starts and stops it, and pushes frames through onFrame. Each frame replaces the held bitmap, and
 * when the frame size changes the view recomputes the destination rectangle and posts a re-layout,
 * so onMeasure can size the view from the bitmap. onDraw paints the current bitmap into that
 * rectangle, then the StatsOverlay on top. onUnbind drops the bitmap and rectangle, so the view
 * measures with the default View rules until frames arrive again.
 */
package net.midanex.sdk.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.FrameConsumer;
import net.midanex.sdk.camera.IntPair;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ScaleType;
import net.midanex.sdk.camera.ViewUtils2;

/**
 * View where a received screenshare is rendered.
 */
@Keep
public class ScreenshareConsumerView extends View implements FrameConsumer {

    private static final Logger log = Logger.getLogger(Logger.Category.SCREENSHARE_CONSUMER);

    private Call call;

    /**
     * Latest frame's bitmap, written by onFrame and read by onMeasure, onDraw and updateScaling;
     * null before the first frame and after onUnbind.
     */
    private Bitmap bitmap;
    private final Paint bitmapPaint = new Paint();
    /**
     * Destination rectangle in view coordinates, filled in place by updateScaling from scaleType,
     * bitmap size and view size, and emptied on unbind.
     */
    private final RectF dst = new RectF();
    private ScaleType scaleType = ScaleType.FIT;

    private boolean isStarted;

    /**
     * Label built from the view id, printed in each debug log line to tell instances apart.
     */
    private String who;

    /**
     * One Runnable reused by postRequestLayout, so posting a layout does not allocate each time.
     */
    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    private final StatsOverlay debug = new StatsOverlay();

    //region Init

    public ScreenshareConsumerView(final Context context) {
        super(context);
        init();
    }

    public ScreenshareConsumerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenshareConsumerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        // In the layout editor preview, setup is skipped, so who stays null and the overlay is not
        // attached.
        if(isInEditMode()) {
            return;
        }

        who = ViewUtils2.describeViewId(this);

        // Anti-aliasing is turned off; bitmap filtering is a separate setting toggled through
        // setFilterBitmap.
        bitmapPaint.setAntiAlias(false);

        debug.attach(this);
    }

    //endregion

    //region Helpers

    private void postRequestLayout() {
        post(requestLayoutRunnable);
    }

    /**
     * updateScaling is reached from onFrame as well as from UI callbacks, and it reads getWidth
     * and getHeight.
     */
    @SuppressLint("WrongThread")
    private void updateScaling() {

        // Reads the field once, so the null check and the size reads see the same bitmap even if
        // onUnbind clears the field in between.
        final Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            return;
        }

        // Writes the result into dst in place; nothing is returned.
        ViewUtils2.computeScaledRect(
            scaleType,
            dst,
            bitmap.getWidth(),
            bitmap.getHeight(),
            getWidth(),
            getHeight()
        );
    }

    //endregion

    //region Getters

    public ScaleType getScaleType() {
        return scaleType;
    }

    public boolean isDebugEnabled() {
        return debug.isEnabled();
    }

    public boolean isFilterBitmap() {
        return bitmapPaint.isFilterBitmap();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    //endregion

    //region FrameConsumer API

    @Override
    public void onBind(final Call call) {

        if(log.isDebugEnabled()) {
            log.debugFormat("onBind() %s", who);
        }

        this.call = call;
        debug.onCallChanged(call);

        postInvalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        ViewUtils2.drawBitmapToRectF(
            canvas,
            bitmap,
            null,
            dst,
            bitmapPaint
        );

        debug.draw(canvas);
    }

    @Override
    public void onFrame(final Frame frame) {

        debug.onFrame();

        // The old bitmap is kept only to compare sizes with the new frame.
        final Bitmap prevBitmap = this.bitmap;

        final Bitmap bitmap = frame.bitmap;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        this.bitmap = bitmap;

        // For example, a 1280x720 frame after a 1280x720 frame only repaints, while a 1920x1080
        // frame after it, or any first frame, goes on to rescale and re-layout.
        if(
            prevBitmap != null &&
            prevBitmap.getWidth() == width &&
            prevBitmap.getHeight() == height
        ) {

            postInvalidate();

            return;
        }

        // First frame or size change: rescale and re-layout
        debug.setStreamSize(width, height, false);

        // Scales against the current view size; once the new layout changes that size,
        // onSizeChanged runs updateScaling again.
        updateScaling();
        postRequestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final Bitmap bitmap = this.bitmap;
        // With no frame yet, the view measures like a plain View.
        if (bitmap == null) {

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            return;
        }

        // The view size is derived from the measure specs and the bitmap size only; scaleType
        // plays no part in measuring.
        final IntPair widthHeight = ViewUtils2.resolveMeasuredSize(
            widthMeasureSpec,
            heightMeasureSpec,
            bitmap.getWidth(),
            bitmap.getHeight()
        );

        setMeasuredDimension(
            widthHeight.first,
            widthHeight.second
        );
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        debug.setSceneSize(w, h);

        // A new view size changes where the bitmap fits, so dst is recomputed.
        updateScaling();
    }

    @Override
    public void onStart() {

        if(log.isDebugEnabled()) {
            log.debugFormat("onStart() %s", who);
        }

        isStarted = true;

        debug.showFps();
    }

    @Override
    public void onStop() {

        if(log.isDebugEnabled()) {
            log.debugFormat("onStop() %s", who);
        }

        isStarted = false;

        debug.hideFps();

        // Repaints so the overlay no longer shows the frame rate.
        postInvalidate();
    }

    @Override
    public void onUnbind() {

        if(log.isDebugEnabled()) {
            log.debugFormat("onUnbind() %s", who);
        }

        call = null;

        // Clearing the bitmap makes onMeasure fall back to default sizing, and makes the next
        // onFrame treat its frame as the first one and rescale.
        bitmap = null;
        dst.setEmpty();

        debug.reset();

        // Both steps are needed: the measured size may change back to the default, and the last
        // frame must disappear from the screen.
        postRequestLayout();
        postInvalidate();
    }

    //endregion

    //region Setters

    public void setDebugEnabled(final boolean enabled) {

        if(log.isDebugEnabled()) {
            log.debugFormat("setDebugEnabled(%b) %s", enabled, who);
        }

        debug.setEnabled(enabled);

        // invalidate, unlike postInvalidate, must be called on the UI thread, so this setter, like
        // the other two, is meant to run there.
        invalidate();
    }

    public void setFilterBitmap(final boolean filter) {

        if(log.isDebugEnabled()) {
            log.debugFormat("setFilterBitmap(%b) %s", filter, who);
        }

        bitmapPaint.setFilterBitmap(filter);

        invalidate();
    }

    public void setScaleType(final ScaleType scaleType) {

        if(log.isDebugEnabled()) {
            log.debugFormat("setScaleType(%s) %s", scaleType, who);
        }

        this.scaleType = scaleType;

        // Only dst depends on the scale type, so it is recomputed and the view repainted without a
        // re-layout.
        updateScaling();

        invalidate();
    }

    //endregion

}
