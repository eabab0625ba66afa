/*
 * Receives video frames as a sink, scales the latest frame bitmap into a destination rectangle,
 * and paints it with an annotation layer and a debug overlay on top. While the stream is started,
 * touch and hover input becomes pointer, draw and drop gestures. Each gesture is drawn locally and
 * sent over the data channel as integer percentages, or handed to the annotation controller when
 * the call is muted; incoming pointer strings are decoded back into pixels. A new frame size posts
 * a layout pass, and onMeasure then fits the view to the bitmap's aspect ratio. configure must run
 * before touch handling or updatePosition, since both read the session and remote state it stores;
 * updatePosition switches between fullscreen and a draggable floating thumbnail.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.annotation.AnnotationController;
import com.lanmezo.universal.internal.annotation.codec.CommandParser;
import com.lanmezo.universal.internal.call.CallLayoutHelper;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.request.CapabilityManager;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.util.FullscreenHelper;

import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannel;
import net.midanex.sdk.Frame;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoSink;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ScaleType;
import net.midanex.sdk.camera.ViewUtils2;

@Keep
public class MyVideoConsumerView
        extends View
        implements VideoSink, PointerTouchHandler.LocalPointerListener, PinchZoomDetector.ScaleCallback {

    private static final Logger log = Logger.getLogger(Logger.Category.VIDEO_CONSUMER);
    private final Paint bitmapPaint = new Paint();
    /**
     * Destination rectangle, in view pixels, that the bitmap is drawn into; updateScaling
     * recomputes it and onUnbind empties it.
     */
    private final RectF dst = new RectF();
    /**
     * Recomputes dst before asking for layout, so a run posted from onFrame or onUnbind uses the
     * newest bitmap size; posting it routes the work through the view's message queue whatever
     * thread called postRequestLayout.
     */
    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            updateScaling();
            requestLayout();
        }
    };
    private final DebugOverlay debug = new DebugOverlay();
    private final Rect floatingRect = new Rect();
    /**
     * Label built from the view id, used only in debug log lines.
     */
    private String who;
    private boolean isStarted;
    private Call call;
    private RemoteState remoteState;
    private Participant participant;
    private Bitmap bitmap;
    private ScaleType scaleType = ScaleType.FIT;
    public Drawing drawing;
    private PointerTouchHandler localTouchEventListener;
    private DataChannel dc;
    private SystemBarConfig systemBarConfig;
    private CallContext session;
    private FullscreenHelper systemUiHelper;
    /**
     * Set from the session's use case in configure; gates live pointer and hover handling in the
     * touch and hover paths.
     */
    private boolean allowLiveHoverAndPointer;
    private VideoPlayerBar videoPlayerBar;
    /**
     * Non-null only while the view is a floating thumbnail (see updatePosition); its presence
     * makes onTouchEvent skip all gesture handling.
     */
    private DragTouchListener floatingListener;
    PinchZoomDetector scaleDetector = null;

    public MyVideoConsumerView(Context context) {
        super(context);
        init();
    }

    public MyVideoConsumerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyVideoConsumerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * In a conference this is the local participant's id (0 if there is none); outside a
     * conference, or with no bound call, it is 0. Paired with findAnnotationsTo, a one-to-one call
     * always addresses annotations from 0 to 1.
     */
    private int findAnnotationsFrom() {
        final Call call = this.call;
        if (call != null && call.isConference()) {
            final Participant from = call.getMedia().getLocalParticipant();
            return from != null ? from.getId() : 0;
        }
        return 0;
    }

    /**
     * In a conference this is the bound participant's id, falling back to 1; outside a conference
     * it is always 1.
     */
    private int findAnnotationsTo() {
        final Call call = this.call;
        if (call != null && call.isConference()) {
            final Participant to = this.participant;
            return to != null ? to.getId() : 1;
        }
        return 1;
    }

    private void init() {
        // In the layout editor no helpers are created, so the touch handler, drawing and pinch
        // detector stay null there.
        if (isInEditMode()) {
            return;
        }
        who = ViewUtils2.describeViewId(this);
        localTouchEventListener = new PointerTouchHandler(this);
        bitmapPaint.setAntiAlias(false);
        debug.attachView(this);
        drawing = new Drawing(getContext());
        scaleDetector = new PinchZoomDetector(getContext(), this);
        // At construction remoteState is still null, so this call changes nothing; configure
        // supplies the state later.
        updateCameraZoom();
    }

    private void postRequestLayout() {
        post(requestLayoutRunnable);
    }

    /**
     * This is called from UI callbacks, including the posted layout request. With no bitmap, dst
     * keeps its last value; onUnbind empties it.
     */
    @SuppressLint("WrongThread")
    private void updateScaling() {
        final Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            //\ no scaling needed
            return;
        }
        // With a bitmap of 640x480 in a 1080x810 view, dst covers the view for FIT; other scale
        // types let the helper crop or letterbox instead.
        ViewUtils2.computeScaledRect(scaleType, dst,
                bitmap.getWidth(), bitmap.getHeight(),
                getWidth(), getHeight());
    }

    /**
     * session must be non-null: its role configures the drawing and its use case decides whether
     * live pointer input is allowed.
     */
    public void configure(DataChannel dc, FullscreenHelper systemUiHelper, SystemBarConfig systemBarConfig, CallContext session, VideoPlayerBar videoPlayerBar, RemoteState remoteState) {
        this.dc = dc;
        this.systemUiHelper = systemUiHelper;
        this.systemBarConfig = systemBarConfig;
        this.session = session;
        this.videoPlayerBar = videoPlayerBar;
        this.remoteState = remoteState;
        drawing.configure(this.session.params.getRole());
        allowLiveHoverAndPointer = this.session.usecase.isPointerEnabled(this.session.params);
    }

    public void erase() {
        drawing.erase();
        postInvalidate();
    }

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

    @Override
    public void onBind(Call call, Participant participant) {
        // participant must be non-null here when debug logging is on, since its id is read for the
        // message.
        if (log.isDebugEnabled()) log.debugFormat("onBind(%d) %s", participant.getId(), who);
        this.call = call;
        this.participant = participant;
        debug.setParticipant(call, participant);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint order is frame, then annotations, then debug overlay, so annotations always appear
        // above the video.
        ViewUtils2.drawBitmapToRectF(canvas, bitmap, null, dst, bitmapPaint);
        drawing.draw(canvas);
        debug.draw(canvas);
    }

    @Override
    public void onFrame(Frame frame) {
        debug.onFrame();
        final Bitmap prev = this.bitmap;
        final Bitmap bitmap = frame.bitmap;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        this.bitmap = bitmap;
        // Example: a first frame (prev null) takes the else branch; further 1280x720 frames only
        // redraw; a switch to 720x1280 posts stream info and a layout pass again so onMeasure and
        // dst follow the new shape.
        if (prev != null && prev.getWidth() == width && prev.getHeight() == height) {
            //\ if for some reason this frame is not consistent with previous size
            //\ we trigger a size change, otherwise just invalidate to display bitmap
            //\ of the same size.
            postInvalidate();
        } else {
            debug.setStreamInfo(width, height, false);
            postRequestLayout();
            postInvalidate();
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (!isStarted()) {
            return super.onHoverEvent(event);
        }
        // Hover reaches the local pointer handler when live pointer input is allowed, or otherwise
        // only when the remote camera is both enabled and paused.
        if ((remoteState == null || !remoteState.isCameraEnabled() || !remoteState.isCameraPaused()) && !allowLiveHoverAndPointer) {
            return super.onHoverEvent(event);
        }
        if (localTouchEventListener.onHover(this, event)) {
            return true;
        }
        return super.onHoverEvent(event);
    }

    @Override
    public void onLocalDraw(float xp, float yp, boolean drawingMode) {
        // xp and yp are fractions of the view size; on an 800x600 view, xp 0.5 draws at x=400.
        // When muted, nothing is sent over the data channel and the annotation controller draws
        // locally.
        if (call != null && call.isMuted()) {
            AnnotationController.drawLocal(drawing, xp, yp, getWidth(), getHeight());
        } else {
            final int from = findAnnotationsFrom();
            final int to = findAnnotationsTo();
            drawing.performLocalDraw(xp * getWidth(), yp * getHeight());
            DataChannelAction.DRAW2.send(dc, ViewUtils.floatPercentToIntPercentBounded(xp, false), ViewUtils.floatPercentToIntPercentBounded(yp, false), from, to);
        }
        postInvalidate();
    }

    @Override
    public void onLocalDrop(float xp, float yp) {
        if (call != null && call.isMuted()) {
            AnnotationController.dropLocal(drawing, xp, yp, getWidth(), getHeight());
        } else {
            final int from = findAnnotationsFrom();
            final int to = findAnnotationsTo();
            drawing.performLocalDrop(xp * getWidth(), yp * getHeight());
            DataChannelAction.DROP2.send(dc, ViewUtils.floatPercentToIntPercentBounded(xp, false), ViewUtils.floatPercentToIntPercentBounded(yp, false), from, to);
        }
        // Every drop, muted or not, also fires the view's long-click handling.
        performLongClick();
        postInvalidate();
    }

    @Override
    public void onLocalPointer(float xp, float yp, boolean drawingMode) {
        // Only the data channel branch posts a redraw here; the muted branch leaves that to the
        // annotation controller's drawing.
        if (call != null && call.isMuted()) {
            AnnotationController.sendPointer(drawing, xp, yp);
        } else {
            final int from = findAnnotationsFrom();
            final int to = findAnnotationsTo();
            DataChannelAction.POINTER2.send(dc, ViewUtils.floatPercentToIntPercentBounded(xp, false), ViewUtils.floatPercentToIntPercentBounded(yp, false), from, to);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec modes are ignored; only the sizes are used. Example: a 640x480 bitmap with spec
        // sizes 1080x1920 gives scale min(1.6875, 4.0) = 1.6875, so 1080x810. Without a bitmap the
        // view measures 0x0.
        final Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            setMeasuredDimension(0, 0);
        } else {
            final int bw = bitmap.getWidth();
            final int bh = bitmap.getHeight();
            final int maxW = MeasureSpec.getSize(widthMeasureSpec);
            final int maxH = MeasureSpec.getSize(heightMeasureSpec);
            float scale = Math.min(maxW / (float) bw, maxH / (float) bh);
            setMeasuredDimension(Math.round(bw * scale), Math.round(bh * scale));
        }
    }

    public void onPointerEvent(DataChannelAction action, String data, boolean remote) {
        // data holds x in its first four characters and y in the next four, each parsed base 16
        // and scaled over the view's width or height; a non-hex character makes Integer.parseInt
        // throw NumberFormatException.
        if (data == null || data.length() < 8) {
            return;
        }
        final float x = ViewUtils.intPercentBoundedToFloatPixel(Integer.parseInt(data.substring(0, 4), 16), getWidth(), false);
        final float y = ViewUtils.intPercentBoundedToFloatPixel(Integer.parseInt(data.substring(4, 8), 16), getHeight(), false);
        switch(action) {
            case POINTER:
                if (remote) {
                    drawing.performRemotePointer(x, y);
                } else {
                    drawing.performLocalPointer(x, y);
                }
                break;
            case DRAW:
                if (remote) {
                    drawing.performRemoteDraw(x, y);
                } else {
                    drawing.performLocalDraw(x, y);
                }
                break;
            case DROP:
                if (remote) {
                    drawing.performRemoteDrop(x, y);
                } else {
                    drawing.performLocalDrop(x, y);
                }
                break;
            case ERASE:
                drawing.erase();
                break;
            // Actions other than these four return without a redraw.
            default:
                return;
        }
        postInvalidate();

    }

    /**
     * Replays parsed annotation commands for the given app into the drawing, scaled to the current
     * view size.
     */
    public void onPointerEvent(int appId, List<CommandParser> commands) {
        AnnotationController.replayAnnotations(appId, commands, drawing, getWidth(), getHeight());
        postInvalidate();
    }

    @Override
    public void onScale(float value) {
        // Sends the pinch scale as an integer percentage so the remote camera zooms; the local
        // view is not rescaled here.
        DataChannelAction.ZOOM_CAMERA.send(dc, ViewUtils.floatPercentToIntPercent(value));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keeps the debug overlay, annotation surface and dst in step with the new size, and pulls
        // a floating thumbnail back inside its allowed bounds.
        super.onSizeChanged(w, h, oldw, oldh);
        debug.setScreenSize(w, h);
        drawing.onSizeChanged(w, h);
        updateScaling();
        if (floatingListener != null) {
            floatingListener.moveWithinBounds(true);
        }
    }

    @Override
    public void onStart() {
        if (log.isDebugEnabled()) log.debugFormat("onStart() %s", who);
        // isStarted gates touch and hover handling; the capability manager gets a different preset
        // on start and stop.
        isStarted = true;
        CapabilityManager.getInstance().presetNoSc();
        debug.showFpsOverlay();
    }

    @Override
    public void onStop() {
        if (log.isDebugEnabled()) log.debugFormat("onStop() %s", who);
        isStarted = false;
        CapabilityManager.getInstance().presetNoDupCc();
        debug.hideFpsOverlay();
        postInvalidate();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        // Checks run in order: floating mode, not started, no remote state, paused camera or
        // player, host pinch zoom, then live pointer. In the paused case the handler's onTouch is
        // used instead of handleTouch.
        if (floatingListener != null) {
            return super.onTouchEvent(event);
        }

        if (!isStarted()) {
            return super.onTouchEvent(event);
        }

        if (remoteState == null) {
            if (allowLiveHoverAndPointer && localTouchEventListener.handleTouch(this, event)) {
                return true;
            }
            return super.onTouchEvent(event);
        }

        if ((remoteState.isCameraEnabled() && remoteState.isCameraPaused()) || (remoteState.isPlayerEnabled() && remoteState.isPlayerPaused())) {
            if (allowLiveHoverAndPointer && localTouchEventListener.onTouch(this, event)) {
                return true;
            }
            return super.onTouchEvent(event);
        }

        if (remoteState.isCameraEnabled() && session.params.getRole() == CallContext.Role.HOST) {
            // Every event is fed to the detector, not only during a pinch, so it can notice a
            // second finger starting one.
            scaleDetector.onTouchEvent(event);
            if (scaleDetector.isScaling()) {
                if (drawing.isLocalActive()) {
                    // While pinching with a local gesture active, a pointer at (-1, -1) is sent
                    // and the event consumed, so the pinch never turns into drawing.
                    onLocalPointer(-1, -1, true);
                }
                return true;
            }
        }

        if (allowLiveHoverAndPointer && localTouchEventListener.handleTouch(this, event)) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onUnbind() {
        if (log.isDebugEnabled()) log.debugFormat("onUnbind() %s", who);
        // Clearing the bitmap makes the posted layout measure 0x0, and updateScaling then returns
        // early, so dst stays empty until a new frame arrives.
        call = null;
        participant = null;
        bitmap = null;
        dst.setEmpty();
        debug.reset();
        postRequestLayout();
        postInvalidate();
    }

    public void onVisibilityChange() {
        // Only a floating thumbnail reacts: its bounds are recomputed with the current system bars
        // and player bar, then animated to.
        if (floatingListener != null) {
            final int margin = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
            DragTouchListener.computeControlBounds(floatingListener, floatingRect, margin, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
            floatingListener.animateWhenReady(floatingRect);
        }
    }

    @Override
    public Participant participant() {
        return this.participant;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        if (log.isDebugEnabled()) log.debugFormat("setDebugEnabled(%b) %s", debugEnabled, who);
        debug.setVisible(debugEnabled);
        invalidate();
    }

    public void setFilterBitmap(boolean filterBitmap) {
        if (log.isDebugEnabled()) log.debugFormat("setFilterBitmap(%b) %s", filterBitmap, who);
        bitmapPaint.setFilterBitmap(filterBitmap);
        invalidate();
    }

    public void setScaleType(ScaleType scaleType) {
        if (log.isDebugEnabled()) log.debugFormat("setScaleType(%s) %s", scaleType, who);
        this.scaleType = scaleType;
        updateScaling();
        invalidate();
    }

    @SuppressWarnings("UnusedReturnValue")
    public Bitmap snapshot() {
        final Bitmap bitmap;
        // With a live frame, the result is a mutable copy at the frame's own resolution with
        // annotations drawn over it; otherwise the whole view is rendered at view size, or null is
        // returned before the first layout.
        if (this.bitmap != null && !this.bitmap.isRecycled()) {
            //\ make a copy and draw over it
            bitmap = this.bitmap.copy(this.bitmap.getConfig(), true);
            final Canvas canvas = new Canvas(bitmap);
            drawing.draw(canvas, new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight()));
        } else {
            final int w = getWidth();
            final int h = getHeight();
            if (w <= 0 || h <= 0) {
                return null;
            }
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            //noinspection ConstantConditions
            draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    public void updateCameraZoom() {
        // Skipped during an active pinch so a zoom value from remote state does not override the
        // scale the user is setting.
        if (this.remoteState != null && !scaleDetector.isScaling()) {
            scaleDetector.setScale(this.remoteState.getZoom());
        }
    }

    @SuppressLint("RtlHardcoded")
    public void updatePosition() {

        final boolean fullscreen = CallLayoutHelper.isConsumerFullScreen(this.session, this.call);
        // The parent must use FrameLayout.LayoutParams, or this cast throws ClassCastException.
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // Fullscreen fills the parent and drops the drag listener; otherwise the view becomes a
        // fixed square at bottom-left and a drag listener is created once, with host role passed
        // in.
        if (fullscreen) {
            params.gravity = Gravity.CENTER;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (floatingListener != null) {
                floatingListener.reset();
                floatingListener = null;
            }
            setLayoutParams(params);
        } else {
            final int size = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_size);
            final int margin = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            params.width = size;
            params.height = size;
            setLayoutParams(params);
            if (floatingListener == null) {
                floatingListener = new DragTouchListener(this, true, this.session.params.getRole() == CallContext.Role.HOST);
                DragTouchListener.computeControlBounds(floatingListener, floatingRect, margin, systemUiHelper, systemBarConfig, videoPlayerBar, getContext());
                floatingListener.attach(floatingRect);
            }
        }

        // Thumbnail effects are applied when floating and removed when fullscreen.
        ViewUtils.applyThumbnailEffects(this, !fullscreen);
    }
}
