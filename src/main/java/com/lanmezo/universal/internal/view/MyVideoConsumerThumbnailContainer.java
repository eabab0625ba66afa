/*
 * Hosts a horizontally scrolling row of participant video thumbnails and lets the whole strip be
 * dragged. The first child, captured after inflation, is the row; updateParticipants reuses, adds
 * or removes its thumbnail views so each shown participant has one. configure must run before
 * ensureLayout, refreshLayout or size changes have any effect; ensureLayout then creates the
 * DragTouchListener and places the strip in bounds computed from the other screen controls. Touch
 * handling decides per gesture whether to scroll: only when the row is wider than the available
 * space, and not once a vertical move passes the touch slop.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.util.FullscreenHelper;

import net.midanex.sdk.Participant;
import net.midanex.sdk.camera.Logger;

/**
 * Container view for the thumbnail list. Only apply visual layout treatements, like scrolling and drag to the list.
 */
public class MyVideoConsumerThumbnailContainer extends HorizontalScrollView {

    static {
        Logger.getLogger(Logger.Category.VIDEO_CONSUMER);
    }

    /**
     * True after a vertical move past the touch slop, until the gesture ends with up or cancel.
     */
    private boolean isDragging;
    private int touchSlop;
    /**
     * Y of the last ACTION_DOWN, the reference for measuring vertical movement.
     */
    private int downY;
    private FullscreenHelper taskRunner;
    private VideoPlayerBar playerBar;
    private SystemBarConfig thumbnailListener;
    private DragTouchListener layoutHelper;
    private CallContext session;
    private ViewGroup thumbnailContainer;
    private final Rect bounds = new Rect();
    /**
     * Recomputed on each ACTION_DOWN; once a drag starts it stays false until the next down.
     */
    private boolean scrollAllowed = true;
    /**
     * Set only by configure; methods needing the collaborators return early until then.
     */
    private boolean isConfigured = false;

    public MyVideoConsumerThumbnailContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    private void removeViewsFrom(int startIndex) {
        // Removes every child from startIndex to the end of the row.
        thumbnailContainer.removeViews(startIndex, thumbnailContainer.getChildCount() - startIndex);
    }

    private void addThumbnail(Participant participant) {
        final MyVideoConsumerThumbnailView child = createThumbnailView();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        thumbnailContainer.addView(child, layoutParams);
        // The new view starts hidden, per createThumbnailView, and becomes the participant's video
        // consumer.
        participant.setVideoConsumer(child);
    }

    private boolean isContentWider() {
        boolean isContentWider = false;
        if (thumbnailContainer != null) {
            int containerWidth = thumbnailContainer.getWidth();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            // Example: row width 600, padding 10 and 10, margins 20 and 20 give 580; a view 500
            // pixels wide then reports wider content and allows scrolling.
            int thumbnailsWidth = containerWidth + getPaddingLeft() + getPaddingRight() - params.leftMargin - params.rightMargin;
            isContentWider = getWidth() < thumbnailsWidth;
        }
        return isContentWider;
    }

    private MyVideoConsumerThumbnailView createThumbnailView() {
        final MyVideoConsumerThumbnailView consumer = new MyVideoConsumerThumbnailView(getContext());
        consumer.setVisibility(View.GONE);
        // The on-screen display setting turns on the debug panel; a null setting counts as off.
        consumer.setDebugEnabled(Boolean.TRUE.equals(Universal.getSettings().onScreenDisplay().get()));
        return consumer;
    }

    @SuppressLint("InflateParams")
    private void initTouchSlop() {
        if (isInEditMode()) return;
        // Edit mode leaves touchSlop at 0.
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Recomputes the bounds and animates the container into them.
     */
    public void refreshLayout() {
        if (!isConfigured) return;

        // Does nothing until ensureLayout has created the helper.
        if (layoutHelper != null) {
            // compute bounds
            DragTouchListener.computeControlBounds(layoutHelper, bounds, 0, taskRunner, thumbnailListener, playerBar, getContext());
            // move it into place
            layoutHelper.animateWhenReady(bounds);
        }
    }

    public void configure(FullscreenHelper taskRunner, SystemBarConfig thumbnailListener, VideoPlayerBar actionbar, CallContext context) {
        this.taskRunner = taskRunner;
        this.thumbnailListener = thumbnailListener;
        this.playerBar = actionbar;
        this.isConfigured = true;
        this.session = context;
    }

    public void updateParticipants(Participant[] remoteParticipants, boolean shouldDisplayLocal) {
        // When the local participant is not shown, element 0 of the array is skipped and
        // thumbnails map to elements from index 1 on.
        final int offset = shouldDisplayLocal ? 0 : 1;
        int size = shouldDisplayLocal ? remoteParticipants.length : remoteParticipants.length - 1;
        // Looping to the larger count visits each existing view and each participant. Example: 3
        // participants without local gives size 2; with 4 views, views 0 and 1 get elements 1 and
        // 2, then at i = 2 no participant remains and views 2 and 3 are removed. With 1 view, i =
        // 1 finds no view and adds one for element 2.
        int viewCount = Math.max(this.thumbnailContainer.getChildCount(), size);

        for (int i = 0; i < viewCount; i++) {
            final MyVideoConsumerThumbnailView view = (MyVideoConsumerThumbnailView) this.thumbnailContainer.getChildAt(i);
            final Participant p = (i + offset < remoteParticipants.length) ? remoteParticipants[i + offset] : null;
            // getChildAt returns null past the last child, which is how missing views are
            // detected.
            if (view == null && p == null) break;
            if (view == null) {
                addThumbnail(p);
                continue;
            }
            if (p == null) {
                removeViewsFrom(i);
                break;
            }
            // The consumer is reassigned only when it differs; otherwise the existing view is just
            // redrawn.
            if (p.getVideoConsumer() != view) p.setVideoConsumer(view);
            else view.postInvalidate();
        }
    }

    /**
     * Creates the drag helper on first use and attaches it to the computed bounds.
     */
    public void ensureLayout() {
        if (!isConfigured) return;
        if (layoutHelper == null) {
            // Created once; the last argument tells the helper whether this session is the host.
            this.layoutHelper = new DragTouchListener(this, true, session.params.getRole() == CallContext.Role.HOST);
            DragTouchListener.computeControlBounds(layoutHelper, bounds, 0, taskRunner, thumbnailListener, playerBar, getContext());
            layoutHelper.attach(bounds);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // remember child so we can add remote video feeds
        this.thumbnailContainer = (ViewGroup) getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                int y = (int) event.getY();
                // Vertical travel beyond the slop turns the gesture into a drag and blocks
                // horizontal scrolling for the rest of it.
                if (Math.abs(y - this.downY) > this.touchSlop) {
                    this.scrollAllowed = false;
                    isDragging = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                isDragging = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                isDragging = false;
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Scrolling is decided anew for each gesture from the current content width.
                this.scrollAllowed = isContentWider();
                this.downY = (int) event.getY();
                break;
            }
        }

        // Returning false here keeps the scroll view from taking over the gesture when scrolling
        // is off or a drag is in progress.
        if (!scrollAllowed) return false;
        if (isDragging) return false;
        return super.onInterceptTouchEvent(event);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!isConfigured) return;

        if (layoutHelper != null) {
            // Pulls the strip back inside its bounds after a resize.
            layoutHelper.moveWithinBounds(true);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Refusing ACTION_DOWN means this view gets no further events of that gesture
                // through onTouchEvent.
                if (this.scrollAllowed && !isDragging) {
                    return super.onTouchEvent(event);
                }
                return false;
        }
        return super.onTouchEvent(event);
    }

}
