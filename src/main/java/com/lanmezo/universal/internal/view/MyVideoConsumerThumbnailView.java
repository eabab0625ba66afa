/*
 * A call-video thumbnail view that takes frames for one participant and draws the latest frame
 * bitmap fitted into the view. When there is no video, it draws a translucent rounded background
 * with a camera-off icon instead, and it overlays a bottom name label and a debug overlay. onBind
 * stores the participant and builds the label, and onStart opens the view to frames. onFrame swaps
 * in each new bitmap and requests a redraw, or a full relayout when the frame size changes; onStop
 * and onUnbind drop the bitmap. Measuring keeps the imposed height and derives the width from the
 * frame's aspect ratio, and layout or size changes recompute the icon bounds, bitmap rectangle and
 * label.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoSink;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ScaleType;
import net.midanex.sdk.camera.ViewUtils2;

@Keep
public class MyVideoConsumerThumbnailView extends View implements VideoSink {
    private static final Logger log = Logger.getLogger(Logger.Category.VIDEO_CONSUMER);
    private Call call;
    private Participant participant;
    private LabelWrapper labelWrapper = new LabelWrapper();
    /**
     * Set by onStart and cleared by onStop; while false, onFrame drops frames and drawBitmap
     * reports nothing drawn.
     */
    private boolean isStarted;
    /**
     * Destination of the frame, computed by updateScaling with FIT scaling; emptied whenever the
     * bitmap is dropped.
     */
    private final RectF bitmapRect = new RectF();
    private final Paint bitmapPaint = new Paint();
    /**
     * Latest frame bitmap, replaced by each accepted frame and set to null by onStop and onUnbind;
     * onMeasure uses its size, so changing it between null and a size requires a relayout.
     */
    private Bitmap bitmap;
    private final DebugOverlay debug = new DebugOverlay();
    private String who;
    private Drawable emptyDrawable;
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        {
            setColor(0x44000000);
        }
    };
    /**
     * Corner radius shared by the no-video background and the label background.
     */
    private float labelRadius;
    private final RectF emptyDrawableBounds = new RectF();
    private final TextPaint labelTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG) {
        {
            setColor(0xffffffff);
            setTextAlign(Paint.Align.CENTER);
            // Center alignment makes the x passed to drawText the horizontal middle of the text,
            // which drawLabel sets to half the view width.
            setLinearText(true);
        }
    };

    private final Paint labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        {
            setColor(0xcc000000);
        }
    };
    /**
     * Added on both sides of the label's width and once to its height, split half above and half
     * below the text.
     */
    private float labelExtraPadding;

    public MyVideoConsumerThumbnailView(Context context) {
        super(context);
        init();
    }

    public MyVideoConsumerThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoConsumerThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Fields are read once into locals so the checks and the draw use the same values even if
     * onFrame replaces the bitmap in between; false tells onDraw to draw the no-video fallback.
     */
    private boolean drawBitmap(final Canvas canvas) {
        final Participant participant = this.participant;
        final Bitmap bitmap = this.bitmap;
        if (isStarted && participant != null && participant.isSendingVideo()) {
            return ViewUtils2.drawBitmapToRectF(canvas, bitmap, null, bitmapRect, bitmapPaint);
        } else {
            return false;
        }
    }

    private void drawNoVideo(final Canvas canvas) {
        canvas.drawRoundRect(emptyDrawableBounds,labelRadius,labelRadius, emptyPaint);
        emptyDrawable.draw(canvas);
    }

    /**
     * Loads the icon, label text size, padding and corner radius once; edit mode returns before
     * any of them are set.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }
        this.who = ViewUtils2.describeViewId(this);
        this.debug.attachView(this);

        emptyDrawable = ContextCompat.getDrawable(getContext(), R.drawable.universal_ic_videocam_off_36dp);

        labelTextPaint.setTextSize(getResources().getDimension(R.dimen.universal_thumbnail_label_text_size));

        labelExtraPadding = getResources().getDimension(R.dimen.universal_thumbnail_label_text_padding);

        labelRadius = getResources().getDimension(R.dimen.universal_thumbnail_label_radius);

        ViewUtils.applyThumbnailEffects(this, true);
    }

    /**
     * A single reused Runnable so every lifecycle change posts the same work; the view is shown
     * only while a participant is bound, and the layout is requested because the bitmap size
     * drives measurement.
     */
    private final Runnable visibilityLayoutInvalidate = new Runnable() {
        @Override
        public void run() {
            setVisibility(MyVideoConsumerThumbnailView.this.participant != null ? VISIBLE : GONE);
            requestLayout();
            invalidate();
        }
    };
    /**
     * post runs the update on the view's UI thread, so the lifecycle callbacks can call this from
     * any thread.
     */
    private void postVisibilityLayoutInvalidate() {
        post(visibilityLayoutInvalidate);
    }

    /**
     * Centres the icon at its intrinsic size, for example a 200x100 view with a 36x36 icon gives
     * half sizes of 18 around centre (100,50), so bounds (82,32)-(118,68).
     */
    private void updateScaling() {
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        final int emptyDrawableHalfWidth = (int)(emptyDrawable.getIntrinsicWidth()/2.0f);
        final int emptyDrawableHalfHeight = (int)(emptyDrawable.getIntrinsicHeight()/2.0f);
        final int center_x = (int)(viewWidth/2.0f);
        final int center_y = (int)(viewHeight/2.0f);
        emptyDrawable.setBounds(center_x - emptyDrawableHalfWidth,
                center_y - emptyDrawableHalfHeight,
                center_x + emptyDrawableHalfWidth,
                center_y + emptyDrawableHalfHeight);
        emptyDrawableBounds.set(0,0,viewWidth,viewHeight);


        debug.setScreenSize(viewWidth, viewHeight);

        Bitmap rotatedBitmap = this.bitmap;
        if (rotatedBitmap != null) {
            ViewUtils2.computeScaledRect(ScaleType.FIT, bitmapRect, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), getWidth(), getHeight());
        } else {
            bitmapRect.setEmpty();
        }

        // The label is recomputed here because its ellipsized text and bounds depend on the
        // current view width and height.
        labelWrapper.updateLabel();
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

    @SuppressLint("WrongThread")
    @Override
    public void onBind(Call call, Participant participant) {
        // participant must be non-null here, since its id is read for the log before anything is
        // stored.
        log.debugFormat("onBind(%d) %s", participant.getId(), who);
        this.call = call;
        this.participant = participant;
        this.debug.setParticipant(call, participant);
        this.labelWrapper.bind(participant);
        postVisibilityLayoutInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The video or its fallback is drawn first so the label and debug overlay paint on top of
        // it.
        if(!drawBitmap(canvas)) {
            drawNoVideo(canvas);
        }
        labelWrapper.drawLabel(canvas);
        debug.draw(canvas);
    }


    @SuppressLint("WrongThread")
    @Override
    public void onFrame(Frame frame) {
        // Frames that arrive before onStart or after onStop are ignored.
        if (!isStarted) {
            return;
        }
        debug.onFrame();
        final Bitmap previous = this.bitmap;
        final Bitmap frameBitmap = frame.bitmap;
        final int width = frameBitmap.getWidth();
        final int height = frameBitmap.getHeight();
        this.bitmap = frameBitmap;

        // A first frame or a new frame size changes the measured width, so a relayout is posted; a
        // frame of the same size only needs postInvalidate, which is callable off the UI thread.
        if (previous == null || previous.getWidth() != width || previous.getHeight() != height) {
            debug.setStreamInfo(width, height, false);
            postVisibilityLayoutInvalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        updateScaling();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        // The height is imposed; the width follows the stream's aspect ratio
        final Bitmap rotatedBitmap = this.bitmap;
        if (rotatedBitmap == null) {
            width = MeasureSpec.getSize(heightMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            final int streamWidth = rotatedBitmap.getWidth();
            final int streamHeight = rotatedBitmap.getHeight();

            final float ratio = (float) MeasureSpec.getSize(heightMeasureSpec) / (float) streamHeight;

            width = Math.round(streamWidth * ratio);
            height = Math.round(streamHeight * ratio);
        }
        if (log.isDebugEnabled()) {
            log.debugFormat("onMeasure -> %dx%d", width, height);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        log.debugFormat("onSizeChanged(%d, %d, %d, %d)", w, h, oldw, oldh);
        // Size changes reposition the icon, bitmap rectangle and label before the redraw.
        updateScaling();
        invalidate();
    }

    @SuppressLint("WrongThread")
    @Override
    public void onStart() {
        log.debugFormat("onStart() %s", who);
        this.isStarted = true;
        debug.showFpsOverlay();
        postVisibilityLayoutInvalidate();
    }

    @SuppressLint("WrongThread")
    @Override
    public void onStop() {
        log.debugFormat("onStop() %s", who);
        this.isStarted = false;
        // Dropping the bitmap makes onDraw fall back to the no-video look and makes onMeasure
        // return a square again.
        this.bitmap = null;
        this.bitmapRect.setEmpty();
        debug.hideFpsOverlay();
        postVisibilityLayoutInvalidate();
    }

    @SuppressLint("WrongThread")
    @Override
    public void onUnbind() {
        log.debugFormat("onUnbind() %s", who);
        // Clears every participant reference, including the label's, so the posted update hides
        // the view.
        this.call = null;
        this.participant = null;
        this.bitmap = null;
        this.bitmapRect.setEmpty();
        this.debug.reset();
        this.labelWrapper.clear();
        postVisibilityLayoutInvalidate();
    }

    @Override
    public Participant participant() {
        return participant;
    }

    public void setDebugEnabled(final boolean enabled) {
        log.debugFormat("setDebugEnabled(%b) %s", enabled, who);
        debug.setVisible(enabled);
        invalidate();
    }

    public void setFilterBitmap(final boolean filterBitmap) {
        log.debugFormat("setFilterBitmap(%b) %s", filterBitmap, who);
        bitmapPaint.setFilterBitmap(filterBitmap);
        invalidate();
    }

    /**
     * Keeps its own participant reference, set by bind and cleared by clear, separate from the
     * outer field.
     */
    private final class LabelWrapper  {
        private final RectF labelBounds = new RectF();
        private Participant participant;
        private CharSequence label;

        private void drawLabel(Canvas canvas) {
            if(hasLabel()) {
                canvas.drawRoundRect(labelBounds, labelRadius, labelRadius, labelBackgroundPaint);
                // A baseline at the height minus the descent minus half the padding leaves half
                // the padding below the descent and half above the ascent inside labelBounds.
                canvas.drawText(label, 0, label.length(),
                        (float) getWidth() / 2.0f,
                        getHeight() -  labelTextPaint.descent() - (labelExtraPadding / 2.0f),
                        labelTextPaint);

            }
        }

        private boolean hasLabel() {
            // A label is drawn only when a participant is bound and it has a non-empty display
            // name.
            return participant != null && label != null;
        }

        private void updateLabel() {
            final Participant participant = this.participant;
            if (participant == null) {
                label = null;
                return;
            }
            final String displayName = participant.getDisplayName();
            if (TextUtils.isEmpty(displayName)) {
                label = null;
                return ;
            }

            // The name is truncated with an ellipsis to fit the view width minus the padding on
            // both sides, and the background is sized to the truncated text plus that padding.
            label = TextUtils.ellipsize(displayName, labelTextPaint, getWidth() -  labelExtraPadding*2, TextUtils.TruncateAt.END);
            final float textWidth = labelTextPaint.measureText(this.label, 0, this.label.length()) + labelExtraPadding*2;
            final float textHeight = labelTextPaint.descent() - labelTextPaint.ascent() + labelExtraPadding;
            labelBounds.set(0, 0, textWidth, textHeight);
            // Centres the background horizontally and places it against the bottom edge, for
            // example a 60-wide label in a 200-wide view starts at x = 70.
            labelBounds.offset((getWidth() - labelBounds.width())/2.0f, getHeight() - labelBounds.height());
        }

        public void clear() {
            this.participant = null;
            this.label = null;
        }

        /**
         * The label is computed from the current size at bind time and again by updateScaling on
         * each layout.
         */
        public void bind(Participant participant) {
            this.participant = participant;
            updateLabel();
        }
    }


}
