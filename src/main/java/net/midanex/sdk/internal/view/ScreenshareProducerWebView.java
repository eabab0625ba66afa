/*
 * WebView whose rendered page is sent as a screenshare stream. After onBind stores call and sink,
 * onStart creates a ScreenshareProducerHandler over this WebView and sink and registers the
 * WebView as its listener. The handler's send and size callbacks update a StatsOverlay, which
 * onDraw paints over the page after WebView's own drawing. onStop stops and releases the handler,
 * and onUnbind clears call and sink and resets the overlay, so calls go bind, start, stop, unbind.
 */
package net.midanex.sdk.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.Keep;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ViewUtils2;
import com.lanmezo.universal.internal.view.ScreenshareProducerHandler;

/**
 * WebView that serves as a screen share producer.
 */
@Keep
public class ScreenshareProducerWebView extends WebView implements ScreenshareProducer,
        ScreenshareProducerHandler.ProducerListener {

    private static final Logger log = Logger.getLogger(Logger.Category.SCREENSHARE_PRODUCER);

    private Call call;
    /**
     * Sink received in onBind and handed to each handler that onStart builds; null before bind and
     * after unbind.
     */
    private Sink.ScreenshareSink sink;

    private boolean isStarted;

    /**
     * Non-null only between onStart and onStop.
     */
    private ScreenshareProducerHandler handler;

    private final StatsOverlay debug = new StatsOverlay();

    private String who;

    //region Init

    public ScreenshareProducerWebView(final Context context) {
        super(context);
        init();
    }

    public ScreenshareProducerWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenshareProducerWebView(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr
    ) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        // During editor preview, the label and overlay are not set up.
        if(isInEditMode()) {
            return;
        }

        who = ViewUtils2.describeViewId(this);

        debug.attach(this);
    }

    //endregion

    //region Getters

    public boolean isDebugEnabled() {
        return debug.isEnabled();
    }

    //endregion

    //region Producer API

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onBind(
            final Call call,
            final Sink.ScreenshareSink sink
    ) {

        if(log.isDebugEnabled()) {
            log.debugFormat("onBind() %s", who);
        }

        this.call = call;
        this.sink = sink;

        debug.onCallChanged(call);
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        // WebView draws the page first, so the overlay painted afterwards sits on top of the web
        // content.
        super.onDraw(canvas);

        debug.draw(canvas);
    }

    @Override
    public void onScreenshareProducerSend(final boolean success) {

        // Every send outcome reaches the overlay, while a repaint is posted only if the overlay is
        // enabled.
        debug.onKeyFrame(success);

        if(debug.isEnabled()) {
            postInvalidate();
        }
    }

    @Override
    public void onScreenshareProducerSize(
            final int sourceWidth,
            final int sourceHeight,
            final int streamWidth,
            final int streamHeight
    ) {

        // Records both the source and the stream size; the two-argument callback below touches
        // only the stream size.
        debug.setSourceSize(sourceWidth, sourceHeight);
        debug.setStreamSize(streamWidth, streamHeight, true);
    }

    @Override
    protected void onSizeChanged(
            final int w,
            final int h,
            final int oldw,
            final int oldh
    ) {

        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the overlay's notion of the on-screen size current.
        debug.setSceneSize(w, h);
    }

    @Override
    public void onStart() {

        if(log.isDebugEnabled()) {
            log.debugFormat("onStart() %s", who);
        }

        isStarted = true;

        debug.showFps();

        // The handler takes whatever sink is set now, so it is null unless onBind ran first.
        handler = new ScreenshareProducerHandler(this, sink);
        // Registers the WebView for the handler's send and size callbacks.
        handler.setListener(this);
    }

    @Override
    public void onStop() {

        if(log.isDebugEnabled()) {
            log.debugFormat("onStop() %s", who);
        }

        isStarted = false;

        debug.hideFps();

        // The handler is dropped after stop, so the next onStart builds a fresh one.
        if(handler != null) handler.stop();
        handler = null;

        // Repaints so the overlay stops showing the frame rate.
        postInvalidate();
    }

    @Override
    public void onUnbind() {

        if(log.isDebugEnabled()) {
            log.debugFormat("onUnbind() %s", who);
        }

        sink = null;
        call = null;

        // Clears overlay statistics so the next bound call starts clean.
        debug.reset();

        postInvalidate();
    }

    public void setDebugEnabled(final boolean enabled) {

        if(log.isDebugEnabled()) {
            log.debugFormat("setDebugEnabled(%b) %s", enabled, who);
        }

        // Shows or hides the overlay; the following invalidate requires the UI thread.
        debug.setEnabled(enabled);

        invalidate();
    }

    //endregion

    //region ProducerListener

    @Override
    public void onScreenshareProducerSize(final int width, final int height) {

        // Only the stream size changes; the source size stays as last reported by the
        // four-argument callback.
        debug.setStreamSize(width, height, true);
    }

    //endregion

}
