/*
 * Shows frames from a UvcProducer in a TextureView, sizing itself from the producer's preview size
 * (640x480 when none is known) and scaling frames with a transform matrix. trigger hands the
 * view's SurfaceTexture to the producer once it is available. restore either adopts a texture the
 * producer already holds or calls trigger. A texture destroyed while a started producer is
 * attached is kept for a later restore. The DebugOverlay receives the producer's stats and the
 * view size, and the view is a DeviceManager listener while attached to a window.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;
import net.midanex.sdk.camera.IntPair;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ScaleType;
import net.midanex.sdk.camera.ViewUtils2;

public class UvcPreview extends TextureView implements TextureView.SurfaceTextureListener, DeviceListener {
    private static final Logger logger = Logger.getLogger(Logger.Category.VIDEO_PRODUCER);
    final DebugOverlay controller = new DebugOverlay();
    private UvcProducer producer;
    private ScaleType scaleType = ScaleType.FIT;
    private final Matrix transformMatrix = new Matrix();
    /**
     * View bounds; left and top stay 0, only right and bottom are updated.
     */
    private final RectF previewRect = new RectF();
    private final RectF viewRect = new RectF();
    private final IntPair measuredSize = new IntPair();
    private String viewTag;

    public UvcPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Skipped in the layout editor, so no listener, tag or overlay is set up there.
     */
    private void init() {
        if(isInEditMode()) {
            return;
        }
        setSurfaceTextureListener(this);
        this.viewTag = ViewUtils2.describeViewId(this);
        controller.attachView(this);

    }

    /**
     * Maps the whole view rectangle onto the one computeScaledRect derives from the scale type,
     * preview size and view size. The texture, stretched to the view, is then redrawn with the
     * proportions the scale type asks for.
     */
    private void updateTransform() {

        final Point previewSize = getPreviewSize();
        previewRect.right = getWidth();
        previewRect.bottom = getHeight();
        final float previewWidth = (float) previewSize.x;
        final float previewHeight = (float) previewSize.y;

        net.midanex.sdk.camera.ViewUtils2.computeScaledRect(scaleType, viewRect, previewWidth, previewHeight, previewRect.right, previewRect.bottom);
        transformMatrix.setRectToRect(previewRect, viewRect, Matrix.ScaleToFit.FILL);
        setTransform(transformMatrix);


    }


    /**
     * Acts only when a producer is set and the texture is available. requestLayout follows because
     * onMeasure depends on the preview size the producer now reports.
     */
    public void trigger() {
        Log.d("UvcPreview", "trigger() called");
        if (producer != null) {
            if(isAvailable()) {
                producer.onSurfaceTextureAvailable(this, getSurfaceTexture());
                requestLayout();
                updateTransform();
            }
        } else {
            Log.w("UvcPreview", "onSurfaceTextureAvailable: producer == null");
        }
    }

    /**
     * Passing the current producer again returns early, so stats and texture are not applied
     * twice. The overlay becomes the producer's stats sink before the producer is made current.
     */
    public void restore(UvcProducer producer) {
        Log.d("UvcPreview", "restore() called with: producer = [" + producer + "]");
        if (this.producer == producer) {
            Log.d("UvcPreview", "restore: ignore same producer");
            return;
        }
        producer.setStats(controller);
        this.producer = producer;
        final SurfaceTexture surfaceTexture = producer.getSurfaceTexture();

        // A producer that already owns a texture keeps it: the view adopts it on API 16 and later,
        // and any failure is only logged. Otherwise trigger hands over the view's own texture.
        if(surfaceTexture != null) {
           if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
               Log.d("UvcPreview", "restore: override texture [" + surfaceTexture+ "]");
               try {
                   setSurfaceTexture(surfaceTexture);
               } catch (Exception e) {
                   logger.logThrowable(e);
               }
           }
        } else {
            trigger();
        }

    }

    public Point getPreviewSize() {
        if(this.producer != null) {
            final Point previewSize = this.producer.getPreviewSize();
            if(previewSize != null) {
                return previewSize;
            }
        }
        return new Point(640, 480);
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("UvcPreview", "onAttachedToWindow() called");
        if(isInEditMode()) {
            return;
        }
        DeviceManager.instance(getContext().getApplicationContext()).addDeviceListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("UvcPreview", "onDetachedFromWindow() called");
        if(isInEditMode()) {
            return;
        }
        DeviceManager.instance(getContext().getApplicationContext()).removeDeviceListener(this);
    }

    /**
     * Measured size comes from applyScaledSize, using the preview size and the parent's specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Point previewSize = getPreviewSize();
        net.midanex.sdk.camera.ViewUtils2.applyScaledSize(measuredSize, previewSize, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measuredSize.first, measuredSize.second);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        controller.setScreenSize(w, h);

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("UvcPreview", "onSurfaceTextureAvailable() called with: surface = [" + surface + "], width = [" + width + "], height = [" + height + "]");

        trigger();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // A resized texture changes the view rectangle, so the matrix is rebuilt.
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("UvcPreview", "onSurfaceTextureDestroyed() called with: surface = [" + surface + "]");
        // Returning false keeps the texture alive for a started producer, so a later restore can
        // reattach it. Returning true lets the view release it.
        final boolean release = producer == null || !producer.isStarted();
        Log.d("UvcPreview", "onSurfaceTextureDestroyed: release surface = "+ release);
        return release;

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void setDebugEnabled(boolean enabled) {
        logger.debugFormat("setDebugEnabled(%b) %s", enabled, viewTag);
        controller.setVisible(enabled);
    }

    /**
     * Device events registered in onAttachedToWindow are received but ignored.
     */
    @Override
    public void onDeviceAttached(Device device) {

    }

    @Override
    public void onDeviceDetached(Device device) {

    }

    @Override
    public void onDevicePermissionGranted(Device device) {

    }

    @Override
    public void onDevicePermissionDenied(Device device) {

    }
}
