/*
 * Hosts the video-producer preview children in a FrameLayout and draws three layers over them: the
 * collimator overlay (effects), the annotation drawing, and the active producer's debug layer.
 * bind() stores the call, data channel, layout helpers and config, and sets the overlay and hover
 * flags; it has to run before applyLayout, updateThumbnail or the local pointer callbacks, which
 * read that state. Local annotation gestures come back from PointerTouchHandler as 0..1 fractions,
 * are drawn locally and are sent over the data channel unless the call is muted. Remote actions
 * come in through handleRemoteAction with hex-encoded coordinates, or through applyPointerEvents
 * as parsed commands. applyLayout switches between fullscreen and a draggable bottom-right
 * thumbnail, and the thumbnail's presence changes how touches are routed.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lanmezo.universal.Attrs2;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.internal.annotation.AnnotationController;
import com.lanmezo.universal.internal.annotation.codec.CommandParser;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.call.CallLayoutHelper;
import com.lanmezo.universal.util.FullscreenHelper;

import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannel;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.camera.IntPair;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ViewUtils2;

public class MyVideoProducerWrapper extends FrameLayout implements PointerTouchHandler.LocalPointerListener {

    static {
        Logger.getLogger(Logger.Category.VIDEO_PRODUCER);
    }

    /**
     * Overlay configured by bind() (aspect ratio, inset, enabled), reshaped in onSizeChanged and
     * drawn in dispatchDraw after the children.
     */
    private final Collimator effects = new Collimator();
    /**
     * Scratch pair that each onMeasure pass overwrites and then reads back as first/second for
     * setMeasuredDimension.
     */
    private final IntPair measuredSize = new IntPair();
    /**
     * Scratch rect that DragTouchListener.computeControlBounds fills in applyLayout and
     * updateThumbnail.
     */
    private final Rect thumbnailBounds = new Rect();

    private MyVideoProducerCameraView cameraView;
    /**
     * Set from outside by setActiveProducer; while it is null, hover and touch fall through to
     * FrameLayout and onMeasure uses only the measure specs.
     */
    private PreviewView activeProducer;
    private Call call;
    private DataChannel dataChannel;
    Drawing drawing;
    /**
     * Starts from the usecase in bind() (null counts as false) and can be overridden later by
     * setAllowLiveHoverAndPointer; it gates annotation input while the preview is live.
     */
    private boolean liveHoverAllowed;

    private FullscreenHelper viewHelper;
    private SystemBarConfig inviteHandler;
    private CallContext config;
    /**
     * Non-null only while the producer is shown as a thumbnail; while it exists, onTouchEvent
     * skips annotation and zoom handling entirely.
     */
    private DragTouchListener thumbnail;
    private VideoPlayerBar playerBar;
    private PointerTouchHandler touchListener;

    public MyVideoProducerWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Returns the floor holder's id in a conference, and 0 when there is no call, the call is not
     * a conference or nobody holds the floor.
     */
    private int getPeerParticipantId() {
        if (call != null) {
            if (call.isConference()) {
                Participant participant = call.getMedia().getFloorHolder();
                if (participant != null) {
                    return participant.getId();
                }
            }
        }
        return 0;
    }

    /**
     * Same fallback rules as getPeerParticipantId, applied to the local participant; both ids go
     * with every outgoing DRAW2/DROP2/POINTER2 message.
     */
    private int getSelfParticipantId() {
        if (call != null) {
            if (call.isConference()) {
                Participant participant = call.getMedia().getLocalParticipant();
                if (participant != null) {
                    return participant.getId();
                }
            }
        }
        return 0;
    }

    /**
     * In edit mode nothing is created, so drawing and touchListener stay null.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }
        ViewUtils2.describeViewId(this);
        touchListener = new PointerTouchHandler(this);
        drawing = new Drawing(getContext());
        // ViewGroups do not draw themselves by default; clearing the flag gives this view its own
        // draw pass.
        setWillNotDraw(false);
        effects.applyResources(this);
    }

    /**
     * True only when the camera view is the active producer and its source is front-facing; the
     * x-coordinate conversions take this flag, while y conversions always pass false.
     */
    private boolean isCameraSourceActive() {
        boolean active = false;
        if (activeProducer == cameraView) {
            VideoModule.CameraSource source = cameraView.getSource();
            if (source != null && source.isFront()) {
                active = true;
            }
        }
        return active;
    }

    public void clearDrawing() {
        drawing.erase();
        postInvalidate();
    }

    /**
     * Replays parsed annotation commands for the given participant id, scaled to the current view
     * size, and schedules a redraw.
     */
    public void applyPointerEvents(int id, List<CommandParser> parsers) {
        AnnotationController.replayAnnotations(id, parsers, drawing, getWidth(), getHeight());
        postInvalidate();
    }

    /**
     * The first 8 characters of data are two 4-digit hex fields, x then y. For example "01F40320"
     * gives raw x 0x01F4 = 500 and y 0x0320 = 800, which are then mapped to pixels against width
     * and height. Data that is null or shorter than 8 characters is ignored, ERASE included, and
     * non-hex characters make Integer.parseInt throw NumberFormatException. source selects the
     * remote variant when true and the local one when false.
     */
    public void handleRemoteAction(DataChannelAction action, String data, boolean source) {
        float x, y;
        if(data != null && data.length() >= 8) {
            x = ViewUtils.intPercentBoundedToFloatPixel(
                    Integer.parseInt(data.substring(0, 4), 16), getWidth(), isCameraSourceActive());
            y = ViewUtils.intPercentBoundedToFloatPixel(
                    Integer.parseInt(data.substring(4, 8), 16), getHeight(), false);
            switch(action) {
                case POINTER:
                    if(source) {
                        drawing.performRemotePointer(x, y);
                    } else {
                        drawing.performLocalPointer(x, y);
                    }
                    break;
                case DRAW:
                    if(source) {
                        drawing.performRemoteDraw(x, y);
                    } else {
                        drawing.performLocalDraw(x, y);
                    }
                    break;
                case DROP:
                    if(source) {
                        drawing.performRemoteDrop(x, y);
                    } else {
                        drawing.performLocalDrop(x, y);
                    }
                    break;
                case ERASE:
                    drawing.erase();
                    break;
                // Unhandled actions return before postInvalidate, so they cause no redraw.
                default:
                    return;
            }
            postInvalidate();
        }
    }

    public void bind(Call call, DataChannel dataChannel, FullscreenHelper viewHelper, SystemBarConfig inviteHandler, CallContext config, VideoPlayerBar playerBar) {
        this.call = call;
        this.dataChannel = dataChannel;
        this.viewHelper = viewHelper;
        this.inviteHandler = inviteHandler;
        this.config = config;
        this.playerBar = playerBar;
        drawing.configure(config.params.getRole());
        Usecase usecase = config.usecase;
        {
            Boolean modified = usecase.isPointerEnabled(config.params);
            this.liveHoverAllowed = modified != null && modified;
        }
        Float modified = usecase.getOcrCollimatorRatio();
        if (modified != null) {
            effects.setAspectRatio(modified);
        }
        modified = usecase.getOcrSafeArea();
        if (modified != null) {
            // The inset gets half the safe-area value, so 0.2 becomes 0.1.
            effects.setInset(modified / 2);
        }
        effects.setEnabled(config.display.video);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Exceptions from drawing the children are logged, not rethrown, so the overlay layers
        // below are still painted.
        try {
            super.dispatchDraw(canvas);
        } catch (Exception e) {
            Universal.getLog().logThrowable(e);
        }
        // Paint order matters: overlay, then annotations, then the producer's debug layer on top.
        effects.draw(canvas);
        drawing.draw(canvas);
        if (activeProducer != null) {
            activeProducer.getDebug().draw(canvas);
        }
    }

    /**
     * The flag only enables or disables the overlay. invalidate() must be called on the UI thread.
     */
    public void setLocalMirror(boolean flip) {
        effects.setEnabled(flip);
        invalidate();
    }

    /**
     * Does nothing in fullscreen, where thumbnail is null. It recomputes the bounds with the
     * consumer margin and animates the thumbnail into them.
     */
    public void updateThumbnail() {
        if (thumbnail != null) {
            int padding = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
            DragTouchListener.computeControlBounds(thumbnail, thumbnailBounds, padding, viewHelper, inviteHandler, playerBar, getContext());
            thumbnail.animateWhenReady(thumbnailBounds);
        }
    }

    @SuppressLint("RtlHardcoded")
    public void applyLayout() {
        // Fullscreen makes the view centered and MATCH_PARENT and discards the drag handler.
        // Otherwise the view becomes a minSize square anchored bottom-right, and a drag handler is
        // created only once, with the host role passed as its last argument.
        boolean fullscreen = CallLayoutHelper.isProducerFullScreen(config, call);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if(fullscreen) {
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            if(thumbnail != null) {
                thumbnail.reset();
                thumbnail = null;
            }
            setLayoutParams(layoutParams);
        } else {
            int minSize = getResources().getDimensionPixelSize(R.dimen.universal_call_video_producer_size);
            int padding = getResources().getDimensionPixelSize(R.dimen.universal_call_video_producer_margin);
            {
                layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                layoutParams.width = minSize;
                layoutParams.height = minSize;
                setLayoutParams(layoutParams);
            }
            if(thumbnail == null) {
                thumbnail = new DragTouchListener(this, true, config.params.getRole() == CallContext.Role.HOST);
                DragTouchListener.computeControlBounds(thumbnail, thumbnailBounds, padding,
                        viewHelper, inviteHandler, playerBar, getContext());
                thumbnail.attach(thumbnailBounds);
            }
        }
        // Thumbnail effects are on exactly when the view is not fullscreen.
        ViewUtils.applyThumbnailEffects(this, !fullscreen);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // cameraView has to be found here, because isCameraSourceActive, onMeasure and
        // onTouchEvent compare activeProducer against it.
        cameraView = findViewById(R.id.universal_video_producer_camera);
        UvcPreview uvcPreview = findViewById(R.id.universal_video_producer_uvc);
        MyVideoProducerPlayerView playerView = findViewById(R.id.universal_video_producer_player);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if(activeProducer != null) {
            if(activeProducer.isStarted()) {
                // Hover annotates only on a started producer, and then only if it is paused or
                // live hover is allowed; in every other case the event goes to FrameLayout.
                if(activeProducer.isPaused() || liveHoverAllowed) {
                    if (touchListener.onHover(this, event)) {
                        return true;
                    }
                }
            }
        }
        return super.onHoverEvent(event);
    }

    @Override
    public void onLocalDraw(final float xf, final float yf, final boolean everySecondTime) {
        if (call != null && call.isMuted()) {
            AnnotationController.drawLocal(drawing, xf, yf, getWidth(), getHeight());
        } else {
            final int peerId = getPeerParticipantId();
            final int selfId = getSelfParticipantId();
            final float canvasX = xf * getWidth();
            final float canvasY = yf * getHeight();
            drawing.performLocalDraw(canvasX, canvasY);
            final int x = ViewUtils.floatPercentToIntPercentBounded(xf, isCameraSourceActive());
            final int y = ViewUtils.floatPercentToIntPercentBounded(yf, false);
            DataChannelAction.DRAW2.send(dataChannel, x, y, peerId, selfId);
        }
        postInvalidate();
    }

    @Override
    public void onLocalDrop(final float xf, final float yf) {
        // Same split as onLocalDraw, but it sends DROP2 and also fires a long click on both paths.
        if (call != null && call.isMuted()) {
            AnnotationController.dropLocal(drawing, xf, yf, getWidth(), getHeight());
        } else {
            final int peerId = getPeerParticipantId();
            final int selfId = getSelfParticipantId();
            final float canvasX = xf * getWidth();
            final float canvasY = yf * getHeight();
            drawing.performLocalDrop(canvasX, canvasY);
            final int x = ViewUtils.floatPercentToIntPercentBounded(xf, isCameraSourceActive());
            final int y = ViewUtils.floatPercentToIntPercentBounded(yf, false);
            DataChannelAction.DROP2.send(dataChannel, x, y, peerId, selfId);
        }
        performLongClick();
        postInvalidate();
    }

    @Override
    public void onLocalPointer(final float xf, final float yf, final boolean everySecondTime) {
        // When the call is not muted the pointer is only sent as POINTER2, not drawn locally;
        // onTouchEvent calls this with -1,-1 when a pinch starts during a local annotation.
        if (call != null && call.isMuted()) {
            AnnotationController.sendPointer(drawing, xf, yf);
        } else {
            final int peerId = getPeerParticipantId();
            final int selfId = getSelfParticipantId();
            final int x = ViewUtils.floatPercentToIntPercentBounded(xf, isCameraSourceActive());
            final int y = ViewUtils.floatPercentToIntPercentBounded(yf, false);
            DataChannelAction.POINTER2.send(dataChannel, x, y, peerId, selfId);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final PreviewView producer = activeProducer;
        final Call call = this.call;
        // The size comes from one of three sources: the spec alone when there is no producer, the
        // producer's preview size when it is known, or, for the camera view before it has a
        // preview size, the call's video profile combined with the portrait resource.
        if (producer == null) {
            ViewUtils2.applyMeasuredSize(measuredSize, widthMeasureSpec, heightMeasureSpec);
        } else {
            Point size = producer.getPreviewSize();
            if (size == null) {
                if (producer instanceof MyVideoProducerCameraView && call != null) {
                    ViewUtils2.applyAspectRatioOrientation(this.measuredSize, call.getParameters().getVideoProfile(), getResources().getBoolean(Attrs2.universal_isPortrait), widthMeasureSpec, heightMeasureSpec);
                } else {
                    ViewUtils2.applyMeasuredSize(this.measuredSize, widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                ViewUtils2.applyScaledSize(this.measuredSize, size, widthMeasureSpec, heightMeasureSpec);
            }
        }
        setMeasuredDimension(measuredSize.first,measuredSize.second);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The annotations, the thumbnail position and the overlay path all depend on the new size,
        // so each is updated before the redraw.
        drawing.onSizeChanged(w, h);
        if(thumbnail != null) {
            thumbnail.moveWithinBounds(true);
        }
        effects.updatePath(w, h);
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In thumbnail mode touches go to the default FrameLayout handling, bypassing annotation
        // and zoom.
        if(thumbnail != null) {
            return super.onTouchEvent(event);
        }
        if(activeProducer != null) {
                    if (activeProducer.isStarted()) {
                        if (!activeProducer.isPaused()) {
                            // on the live preview a pinch zoom takes precedence over annotations
                            if (activeProducer == cameraView) {
                                cameraView.scaleDetector.onTouchEvent(event);
                                if (cameraView.scaleDetector.isScaling()) {
                                    if (drawing.isLocalActive()) {
                                        // While a pinch is in progress, touches are consumed by
                                        // the zoom and an active local annotation receives a -1,-1
                                        // pointer.
                                        onLocalPointer(-1f, -1f, true);
                                    }
                                    return true;
                                }
                            } else if (activeProducer instanceof UvcProducer) {
                                UvcProducer uvcProducer = (UvcProducer) activeProducer;
                                PinchZoomDetector zoomHelper = uvcProducer.zoomHelper;
                                if (zoomHelper != null) {
                                    zoomHelper.onTouchEvent(event);
                                    if (zoomHelper.isScaling()) {
                                        if (drawing.isLocalActive()) {
                                            onLocalPointer(-1f, -1f, true);
                                        }
                                        return true;
                                    }
                                }
                            }
                            // While the producer is live and not paused, every touch is consumed
                            // here even when live annotation is off; only paused producers go
                            // through touchListener.onTouch.
                            if (liveHoverAllowed) {
                                // the result is ignored, the event is consumed anyway
                                touchListener.handleTouch(this, event);
                            }
                            return true;
                        } else if (touchListener.onTouch(this, event)) {
                            return true;
                        }
                    }
        }
        return super.onTouchEvent(event);
    }

    public void setActiveProducer(PreviewView producer) {
        this.activeProducer = producer;
    }

    public void setAllowLiveHoverAndPointer(boolean allow) {
        this.liveHoverAllowed = allow;
    }

}
