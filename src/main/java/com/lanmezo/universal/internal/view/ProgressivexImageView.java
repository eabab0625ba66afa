/*
 * Shows a shared picture, loaded either from a Bitmap or from a Uri through Glide, and draws
 * annotations over it; a picture being sent is scaled down to 1920 on a background thread and
 * pushed through the DcShareSink. The share state is kept in static flags (isRunning, isSending,
 * isReceiving) and a static pictureBitmap, so it is shared by every instance and survives view
 * recreation, which restore() relies on. configure() supplies the drawing role and the sink and
 * must be called before any send. stop() clears the image, stops sending, resets the flags and
 * announces STOPPED_PICTURE. Local draw and drop gestures are drawn locally only; remote
 * annotations arrive through onPointerEvent.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.internal.annotation.AnnotationController;
import com.lanmezo.universal.internal.annotation.codec.CommandParser;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.request.CapabilityManager;
import com.lanmezo.universal.internal.call.CallLayoutHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import net.midanex.sdk.Sink;

@SuppressLint("AppCompatCustomView")
@Keep
public class ProgressivexImageView extends ImageView  implements PointerTouchHandler.LocalPointerListener {

    /**
     * Glide callback that holds the view only through a WeakReference and forwards the loaded
     * bitmap to the sink when sending.
     */
    private static class PictureLoadListener implements RequestListener<Bitmap> {

        private final WeakReference<ProgressivexImageView> viewRef;
        private final boolean shouldSend;

        PictureLoadListener(ProgressivexImageView view, boolean shouldSend) {
            this.viewRef = new WeakReference<>(view);
            this.shouldSend = shouldSend;
        }

        @Override
        public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            final ProgressivexImageView view = this.viewRef.get();
            // Both the per-request shouldSend and the static isSending must hold, so a stop() that
            // runs before the load finishes suppresses the send.
            if (shouldSend && isSending) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap scaledBitmap = CallLayoutHelper.scaleDown(resource, 1920);
                        view.sink.sendBitmap(scaledBitmap);
                    }
                });
            }
            // Returning false lets Glide still set the bitmap into the target view.
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            // A failed load ends the whole share state, in both directions.
            isSending = false;
            isReceiving = false;
            isRunning = false;
            return false;
        }
    }

    /**
     * Static share-state flags and the last bitmap, shared by all instances. They are set by
     * loadBitmap/loadUri and reset by stop() and by a failed Glide load.
     */
    private static boolean isReceiving;

    private static boolean isRunning;

    private static boolean isSending;

    private static Bitmap pictureBitmap;

    private Drawing drawing;

    private PointerTouchHandler localTouchEventListener = new PointerTouchHandler(this);

    private int source;

    private Sink.DcShareSink sink;

    private Uri pictureUri;

    public ProgressivexImageView(Context context) {
        super(context);
        drawing = new Drawing(getContext());
    }

    public ProgressivexImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawing = new Drawing(getContext());
    }

    public ProgressivexImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        drawing = new Drawing(getContext());
    }

    public static boolean isReceiving() {
        return isReceiving;
    }

    public static boolean isRunning() {
        return isRunning;
    }

    public static boolean isSending() {
        return isSending;
    }

    /**
     * Glide is bound to the application context, so the request follows the application lifecycle
     * rather than an activity's. Results are disk-cached and shown without animation.
     */
    private void loadInitialData(Context context, final Uri pictureUri, final boolean shouldSend) {
        RequestBuilder<Bitmap> bitmapImageRequestBuilder = Glide.with(getContext().getApplicationContext()).asBitmap();
        bitmapImageRequestBuilder.load(pictureUri);
        RequestBuilder<Bitmap> optionsRequestBuilder = bitmapImageRequestBuilder.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate());
        optionsRequestBuilder.listener(new PictureLoadListener(this, shouldSend));
        optionsRequestBuilder.into(this);
    }

    public void configure(CallContext config, Sink.DcShareSink sink) {
        drawing.configure(config.params.getRole());
        this.sink = sink;
    }

    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    public int getSource() {
        return source;
    }

    /**
     * isRunning and pictureBitmap are set at once, but the image is shown in a posted runnable.
     * That runnable bails out if stop() ran in between or a newer bitmap replaced this one.
     */
    public void loadBitmap(final Bitmap bitmap, final boolean shouldSend) {
        isRunning = true;
        CapabilityManager.getInstance().presetNoNs();
        if(shouldSend) {
            DataChannelAction.STARTED_PICTURE.send();
        }
        pictureBitmap = bitmap;
        post(new Runnable() {
            @Override
            public void run() {
                if (!isRunning || pictureBitmap != bitmap) {
                    return;
                }
                setImageBitmap(bitmap);
                setScaleType(ScaleType.FIT_CENTER);
                if (shouldSend) {

                    // On this path isSending becomes true only inside the posted runnable, unlike
                    // loadUri, which sets it immediately.
                    isSending = true;
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap scaledBitmap = CallLayoutHelper.scaleDown(bitmap, 1920);
                            // Rechecked after scaling, so a stop() during the scale-down skips the
                            // send.
                            if (isSending) {
                                sink.sendBitmap(scaledBitmap);
                            }
                        }
                    });
                } else {
                    isReceiving = true;
                }

            }
        });
    }

    /**
     * All flags are set before the post; the Glide load itself starts on the UI thread through the
     * posted runnable.
     */
    public void loadUri(final Uri pictureUri, final boolean shouldSend) {
        isRunning = true;
        CapabilityManager.getInstance().presetNoNs();
        if(shouldSend) {
            DataChannelAction.STARTED_PICTURE.send();
            isSending = true;
        } else {
            isReceiving = true;
        }
        this.pictureUri = pictureUri;
        post(new Runnable() {
            @Override
            public void run() {
                loadInitialData(getContext().getApplicationContext(), pictureUri, shouldSend);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawing.draw(canvas);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (localTouchEventListener.onHover(this, event)) {
            return true;
        }
        return super.onHoverEvent(event);
    }

    @Override
    public void onLocalDraw(float x, float y, boolean everySecondTime) {
        AnnotationController.drawLocal(drawing, x, y, getWidth(), getHeight());
        postInvalidate();
    }

    @Override
    public void onLocalDrop(float x, float y) {
        AnnotationController.dropLocal(drawing, x, y, getWidth(), getHeight());
        performLongClick();
        postInvalidate();
    }

    /**
     * Fits the drawable inside the spec sizes while keeping its aspect ratio; spec modes are
     * ignored. For example, a 1000x500 drawable in an 800x800 spec gives sx 0.8 and sy 1.6, so the
     * scale is 0.8 and the view measures 800x400.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int dwidth = d.getIntrinsicWidth();
        int dheight = d.getIntrinsicHeight();

        int measuredwidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int measuredheight = View.MeasureSpec.getSize(heightMeasureSpec);

        float sx = (float) measuredwidth / dwidth;
        float sy = (float) measuredheight / dheight;
        float scale = Math.min(sx, sy);

        int imageWidth = Math.round(dwidth * scale);
        int imageHeight =  Math.round(dheight * scale);

        setMeasuredDimension(imageWidth, imageHeight);
    }

    /**
     * Replays remote annotation commands for the given source, scaled to the current view size.
     */
    public void onPointerEvent(int source, List<CommandParser> parsers) {
        AnnotationController.replayAnnotations(source, parsers, drawing, getWidth(), getHeight());
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawing.onSizeChanged(w, h);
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
     * Uses the kept static bitmap first and otherwise the config URL. Both reload as receiving, so
     * no STARTED_PICTURE is sent.
     */
    public void restore(CallContext config) {
        if(pictureBitmap != null) {
            loadBitmap(pictureBitmap, false);
        } else {
            Uri uri = config.display.url;
            if (uri != null) {
                loadUri(uri, false);
            }
        }
    }

    public void setSource(int source) {
        this.source = source;
    }

    /**
     * Returns null until the view has a non-zero size; the snapshot includes the annotations
     * because onDraw paints them over the image.
     */
    public Bitmap snapshot() {
        Bitmap bitmap = null;
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(canvas);
        }
        return bitmap;
    }

    /**
     * Runs only while a share is active. The sink is told to stop before the flags are cleared,
     * and STOPPED_PICTURE is sent whether this side was sending or receiving.
     */
    public void stop() {
        if(isRunning) {
            pictureUri = null;
            pictureBitmap = null;
            setImageDrawable(null);
            erase();
            if (isSending()) {
                sink.stopSending();
            }
            isRunning = false;
            CapabilityManager.getInstance().presetAddNsRemove();
            isReceiving = false;
            isSending = false;
            DataChannelAction.STOPPED_PICTURE.send();
            postInvalidate();
        }
    }

    /**
     * Clears through AnnotationController with the caller's flag, unlike erase(), which wipes the
     * drawing directly.
     */
    public void erase(boolean fromHeader) {
        AnnotationController.clear(drawing, fromHeader);
        postInvalidate();
    }

    /**
     * Pointer moves have no effect on the picture view.
     */
    @Override
    public void onLocalPointer(float x, float y, boolean everySecondTime) {
    }

}
