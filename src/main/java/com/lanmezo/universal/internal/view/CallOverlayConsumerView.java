/*
 * Shows decoded video frames only while a frame bitmap is held, and sizes itself to that bitmap.
 * onFrame keeps the latest bitmap, onStop drops it, and onMeasure reports 0×0 with no bitmap. Each
 * time a bitmap may have appeared or gone, the visibility change is posted to the view's message
 * queue rather than applied on the caller's thread.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import net.midanex.sdk.Frame;
import net.midanex.sdk.camera.IntPair;
import net.midanex.sdk.camera.ViewUtils2;
import net.midanex.sdk.internal.view.VideoConsumerView;

@Keep
public class CallOverlayConsumerView extends VideoConsumerView {
    private Bitmap bitmap;
    /**
     * A single runnable instance is reused for every post.
     */
    private final Runnable updateVisibility = new Runnable() {
        @Override
        public void run() {
            updateVisibility();
        }
    };

    public CallOverlayConsumerView(Context context) {
        super(context);
        init();
    }

    public CallOverlayConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CallOverlayConsumerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        isInEditMode();
    }

    private void updateVisibility() {
        setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Visibility is posted only on the change from no bitmap to a bitmap; later frames only
     * replace the reference.
     */
    @Override
    public void onFrame(Frame frame) {
        super.onFrame(frame);
        Bitmap previous = bitmap;
        bitmap = frame.bitmap;
        if (previous == null) {
            post(updateVisibility);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        // The bitmap's pixel size is passed as the content size, so the measured size follows each
        // frame's dimensions under the parent's constraints.
        IntPair size = ViewUtils2.resolveMeasuredSize(widthMeasureSpec, heightMeasureSpec, bitmap.getWidth(), bitmap.getHeight());
        setMeasuredDimension(size.first, size.second);
    }

    @Override
    public void onStart() {
        super.onStart();
        post(updateVisibility);
    }

    @Override
    public void onStop() {
        // Clearing the bitmap makes the next measure 0×0 and the posted update hides the view.
        super.onStop();
        bitmap = null;
        post(updateVisibility);
    }
}
