/*
 * Renders a web page as the shared screen of a call and overlays annotation drawing and a debug
 * panel on it. The call framework binds it with onBind, drives sharing with onStart and onStop,
 * and releases it with onUnbind. Remote pointer events arrive through onPointer or onPointerEvent,
 * are scaled to view pixels, stored in Drawing and shown by onDraw. Each navigation path here
 * erases the drawing and copies the URL into the session's display title, which restore later
 * reads to reload the last page. configure must run before restore for that reload, and onBind
 * before onStart, which hands the bound sink to a new handler.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.lanmezo.universal.internal.annotation.AnnotationController;
import com.lanmezo.universal.internal.annotation.codec.CommandParser;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.request.CapabilityManager;
import com.lanmezo.universal.m.CallContext;

import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ViewUtils2;

/**
 * Specific implementation of the screenshare channel.
 * 
 * This is the screenshare <b>TX</b>.
 */
@Keep
public class MyScreenshareProducerWebView extends WebView implements ScreenshareProducer, ScreenshareProducerHandler.ProducerListener, ScreenshareModule.PointerReceiver {

    /** Resets the internal page of the WebView. */
    public static final String BLANK = "about:blank";

    private static final Logger log = Logger.getLogger(Logger.Category.SCREENSHARE_PRODUCER);

    /**
     * Session whose display title tracks the current URL; while it is null, URL tracking only
     * updates internalUrl.
     */
    private CallContext session;
    private Call call;
    private Sink.ScreenshareSink sink;
    private String who;

    private ScreenshareModule screenshare;

    /**
     * Set by onStart and cleared by onStop; reported through isStarted.
     */
    private boolean isStarted;

    /** Last known URL of the WebView. */
    private String internalUrl;

    private final DebugOverlay debug = new DebugOverlay();
    private View progressBar;
    /**
     * Exists only between onStart and onStop; each start builds a fresh one around the sink stored
     * by onBind.
     */
    private ScreenshareProducerHandler handler;

    private Drawing drawing;

    public MyScreenshareProducerWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MyScreenshareProducerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyScreenshareProducerWebView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Layout editor previews get no debug attachment and no Drawing, so drawing stays null
        // there.
        if (isInEditMode()) return;
        who = ViewUtils2.describeViewId(this);
        debug.attachView(this);
        drawing = new Drawing(getContext());

    }

    // keep track of the url quickly
    private void updateUrl(final String url) {
        this.internalUrl = url;
        // An empty or null URL clears the title instead of storing an empty string, so restore
        // then finds nothing to reload.
        if (session != null) {
            if (TextUtils.isEmpty(url)) session.display.title = null;
            else session.display.title = url;
        }
    }

    public void configure(CallContext session) {
        this.session = session;
        // The session role is passed to Drawing; drawing exists only when init ran outside edit
        // mode.
        drawing.configure(session.params.getRole());
    }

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

    @Override
    public void loadUrl(String url) {
        // Annotations belong to the page they were made on, so they are cleared before navigating.
        erase();
        updateUrl(url);
        super.loadUrl(url);
    }

    public void onBackPressed() {
        if (canGoBack()) {
            try {
                // this is the previous page (see WebView API)
                final WebBackForwardList history = copyBackForwardList();
                // Current index minus one is the entry goBack will land on, so the title is
                // updated first to name that page; any failure reading history is ignored so
                // goBack still runs.
                final int historyPos = history.getCurrentIndex() - 1;
                if (historyPos < history.getSize()) {
                    updateUrl(history.getItemAtIndex(historyPos).getUrl());
                }
            } catch (Exception ignored) {
            }
            goBack();
        }
    }

    @Override
    public void onBind(Call call, Sink.ScreenshareSink sink) {
        if (log.isDebugEnabled()) log.debugFormat("onBind() %s", who);
        this.call = call;
        this.screenshare = call.getScreenshare();
        // Registers this view for remote pointer events for as long as the binding lasts; onUnbind
        // releases it.
        screenshare.setPointerReceiver(this);
        this.sink = sink;
        debug.onCallUpdate(call);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // Shifting by the scroll offset pins the drawing and debug panel to the visible area
        // however far the page is scrolled.
        canvas.translate(getScrollX(), getScrollY());

        drawing.draw(canvas);

        debug.draw(canvas);

        canvas.restore();
    }

    /**
     * The X,Y coordinates are between 0..1 and must be multiplied by the width/height of the local WebView.
     */
    @Override
    public void onPointer(final float xRatio, final float yRatio, final int type) {

        final int w = getWidth();
        final int h = getHeight();
        // Example: xRatio 0.25 on an 800-pixel-wide view gives x = 200.
        final float x = xRatio * w;
        final float y = yRatio * h;

        // Only types 1, 2, 0 and 15 are handled; any other type is ignored and triggers no redraw.
        switch (type){
            case 1: {
                drawing.performRemoteDraw(x, y);
                postInvalidate();
                break;
            }
            case 2: {
                drawing.performRemoteDrop(x, y);
                postInvalidate();
                break;
            }
            case 0: {
                drawing.performRemotePointer(x, y);
                postInvalidate();
                break;
            }
            case 15: {
                erase();
                postInvalidate();
                break;
            }
        }
    }

    public void onPointerEvent(int producer, List<CommandParser> commandParsers) {
        // Replayed commands are scaled against the current view size, so they land correctly only
        // after the view has been laid out.
        AnnotationController.replayAnnotations(producer, commandParsers, drawing, getWidth(), getHeight());
        postInvalidate();
    }

    // ScreenshareProducer implementation //

    @Override
    public void onScreenshareProducerSize(int veryGivenLocalWidth, int veryGivenLocalHeight, int veryGivenWidthStream, int veryGivenHeightStream) {
        // This form also records the stream dimensions for the debug panel; the two-argument form
        // below records only the source size.
        debug.setSourceSize(veryGivenLocalWidth, veryGivenLocalHeight);
        debug.setStreamInfo(veryGivenWidthStream, veryGivenHeightStream, true);
    }

    @Override
    public void onScreenshareProducerSize(int veryGivenWidth, int veryGivenHeight) {
        debug.setSourceSize(veryGivenWidth, veryGivenHeight);
    }

    @Override
    public void onScreenshareProducerSend(boolean formatChanged) {
        // Called per sent frame; the redraw keeps the debug panel's frame figures current.
        debug.recordFrame(formatChanged);
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drawing needs the new size to place annotations; the debug panel shows it as the screen
        // size.
        drawing.onSizeChanged(w, h);
        debug.setScreenSize(w, h);
    }

    @Override
    public void onStart() {
        if (log.isDebugEnabled()) log.debugFormat("onStart() %s", who);
        isStarted = true;
        // The capability preset is reduced while sharing and switched in onStop.
        CapabilityManager.getInstance().presetReduced();
        debug.showFpsOverlay();
        // Uses the sink stored by onBind, so onBind has to come first.
        this.handler = new ScreenshareProducerHandler(this, sink);
        handler.setListener(this);
        // Announces the share over the data channel; onStop sends the matching stopped action.
        DataChannelAction.STARTED_SHARE.send();
    }

    @Override
    public void onStop() {
        if (log.isDebugEnabled()) log.debugFormat("onStop() %s", who);
        isStarted = false;
        CapabilityManager.getInstance().presetNoCp();
        debug.hideFpsOverlay();
        // The guard lets onStop run even when no onStart preceded it.
        if (handler != null) {
            handler.stop();
        }
        handler = null;
        DataChannelAction.STOPPED_SHARE.send();
        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.isDebugEnabled()) log.debugFormat("onUnbind() %s", who);
        this.sink = null;
        this.call = null;
        // Dereferences the module stored by onBind, so unbinding needs a prior bind.
        screenshare.releasePointerReceiver();
        screenshare = null;
        debug.reset();
        postInvalidate();
    }

    /**
     * Mutate and prepare the WebView instance to meet client requirements for the {@code WebView} platform.
     * 
     * @param savedInstanceState
     *            The state that needs to be restored.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void restore(Bundle savedInstanceState) {
        // Restoring saved state first lets the settings below apply on top of the restored
        // WebView.
        if (savedInstanceState != null) this.restoreState(savedInstanceState);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        // These two settings are only called on API level 16 and above.
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                if (progressBar != null) {
                    // The bar shows only while this view is visible and the page is still below
                    // 100 percent.
                    if (getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
        setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Returning false lets the WebView load the URL itself; the override only erases
                // annotations and tracks the URL.
                final boolean handle = false;
                erase(); // clear when going forward or backward
                // Reaching the blank page also drops history, so back cannot return to earlier
                // pages.
                if (BLANK.equalsIgnoreCase(url)) {
                    updateUrl(null);
                    clearHistory();
                } else {
                    updateUrl(url);
                }
                return handle;
            }
        });
        // load last known WebView page
        String initialUrl = session != null ? session.display.title : null;

        // Reloads the page the session last recorded, which needs configure to have been called
        // first.
        if (!TextUtils.isEmpty(initialUrl)) loadUrl(initialUrl);
    }

    public void setDebugEnabled(boolean enabled) {
        if (log.isDebugEnabled()) log.debugFormat("setDebugEnabled(%b) %s", enabled, who);
        debug.setVisible(enabled);
        // invalidate must run on the UI thread, unlike the postInvalidate used by the framework
        // callbacks.
        invalidate();
    }

    public void setProgressBar(View progressView) {
        this.progressBar = progressView;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.GONE && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public Bitmap snapshot() {
        // Translating by minus the scroll offset moves the visible region to the bitmap origin; a
        // view not yet laid out has zero width or height and yields null.
        final int l = getScrollX();
        final int t = getScrollY();
        final int w = getWidth();
        final int h = getHeight();
        if (w > 0 && h > 0) {
            final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(bitmap);
            c.save();
            c.translate(-l, -t);
            draw(c);
            c.restore();
            return bitmap;
        }
        return null;
    }

    public void unloadUrl() {
        erase();
        // loadUrl records the blank page as the title, so the title is reset to null afterwards.
        loadUrl(BLANK);
        clearHistory();
        updateUrl(null);
    }

}
