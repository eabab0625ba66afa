/*
 * Floats the current call's video in a draggable system overlay window and keeps it in step with
 * call events. show() builds a lazily created singleton, checks the feature flag and overlay
 * permission, then adds an invisible full-screen root window used only to measure the screen,
 * followed by a small call window placed relative to it; both windows use offsets measured from
 * the screen centre. While shown, the instance is registered on the SDK event bus: audio, video
 * and participant events rebind the remote participant's video to the consumer view, and an ENDED
 * status hides everything. hide() releases the video, stores the call window's position as screen
 * ratios in coordinates and removes both windows, so the next show() reappears at the same spot
 * unless terminate() cleared it.
 */
package com.lanmezo.universal.internal.ui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.lanmezo.universal.R;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.report.ReportSender;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallOverlayConsumerView;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.util.AndroidUtils;
import com.lanmezo.universal.util.UniversalFeature;

import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * The {@code CallOverlay} is a system overlay view that displays the video of the current call.
 * <p>
 * It is only shown if permission to show overlays is granted
 * ({@link android.Manifest.permission#SYSTEM_ALERT_WINDOW}) and if the call overlay feature
 * {@link UniversalFeature#CALL_OVERLAY} is enabled.
 * The end-user may drag the view around in order to place it out of the way.
 * The overlay is hidden when the current call ends.
 */
@Keep
public class CallOverlay implements View.OnClickListener {
    /**
     * The instance keeps application-level contexts because instance() passes
     * getApplicationContext(); volatile lets the double-checked locking in instance() publish a
     * fully built object.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile CallOverlay singleton;
    /**
     * Window for confirming a hangup: a second tap on the hangup button within 5000 ms of the
     * prompting tap ends the call.
     */
    private static final long HANGUP_TAP_TIMEOUT = TimeUnit.SECONDS.toMillis(5);
    private final WindowManager windowManager;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * elapsedRealtime() of the last hangup tap that showed the confirmation toast; zero until the
     * first tap.
     */
    private long lastHangupTry;
    /**
     * True between doShow() and doHide(); the touch listener, the move animator and updateViews()
     * all do nothing while it is false.
     */
    private boolean isShown = false;
    /**
     * Invisible full-screen window whose size bounds where the call window can be dragged or
     * moved.
     */
    private View rootView;
    private ViewGroup callView;
    private CallOverlayConsumerView consumerView;
    /**
     * Last position as screen ratios, from 0 at the top-left to 1 at the bottom-right, saved on
     * hide and reused on the next show; null means the default top-left placement.
     */
    private Coordinates coordinates;

    private CallOverlay(Context context) {
        this.context = context.getApplicationContext();
        // Theming the inflater lets the overlay layout resolve the library's style attributes even
        // though the stored context is an application context.
        inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.universal_Theme));
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Activity lifecycle callbacks can only be registered on an Application, so other context
        // types skip them.
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(new CallOverlayLifecycleCallbacks());
        }
    }

    @SuppressLint("InflateParams")
    private void addCallView() {
        callView = (ViewGroup) inflater.inflate(R.layout.universal_view_overlay_call, null);

        callView.findViewById(R.id.universal_overlay_fullscreen).setOnClickListener(this);
        callView.findViewById(R.id.universal_overlay_hangup).setOnClickListener(this);
        consumerView = callView.findViewById(R.id.universal_overlay_video_consumer);
        // The consumer's debug display follows the on-screen display setting; a null setting
        // counts as off.
        consumerView.setDebugEnabled(Boolean.TRUE.equals(Universal.getSettings().onScreenDisplay().get()));

        // WRAP_CONTENT sizes the window to the layout; FLAG_NOT_TOUCH_MODAL passes touches outside
        // it to the app beneath and FLAG_NOT_FOCUSABLE leaves key input with that app.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getViewType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );
        if (Boolean.TRUE.equals(Universal.getSettings().secureScreen().get())) {
            // FLAG_SECURE keeps the call video out of screenshots and non-secure screen capture.
            params.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        }
        // Starts collapsed and transparent so the animation below grows it into view.
        callView.setScaleX(0f);
        callView.setScaleY(0f);
        callView.setAlpha(0f);
        ViewUtils.addViewSilently(windowManager, callView, params);
        // Reuses the saved position; without one, ratio (0, 0) with centered set to true places
        // the window in the top-left corner, inset by the 8 dp margin.
        if (this.coordinates != null) {
            moveCallViewTo(coordinates.x, coordinates.y, false, this.coordinates.centered);
        } else {
            moveCallViewTo(0f, 0f, false, true);
        }
        callView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
        // Drags the whole window, clamping positions so the call window stays fully inside the
        // root window's area.
        callView.setOnTouchListener(new View.OnTouchListener() {
            int initialX, initialY;
            float touchDownX, touchDownY;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Events arriving after doHide() or before the root view exists are not consumed.
                if (rootView != null && callView != null && isShown) {
                    final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) v.getLayoutParams();
                    // Offsets are measured from the screen centre, so the range is plus or minus
                    // half the free space; e.g. a root 1080 px wide and a call view 360 px wide
                    // give -360..360.
                    final int minX = -(rootView.getWidth() - v.getWidth()) / 2;
                    final int maxX = (rootView.getWidth() - v.getWidth()) / 2;
                    final int minY = -(rootView.getHeight() - v.getHeight()) / 2;
                    final int maxY = (rootView.getHeight() - v.getHeight()) / 2;
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // The starting offset is clamped too, in case the root window changed
                            // size since the last move.
                            initialX = minMax(minX, layoutParams.x, maxX);
                            initialY = minMax(minY, layoutParams.y, maxY);
                            touchDownX = event.getRawX();
                            touchDownY = event.getRawY();
                            // Consuming the down event is what makes the following move and up
                            // events arrive here.
                            return true;
                        case MotionEvent.ACTION_UP:
                            // Fallthrough
                        case MotionEvent.ACTION_MOVE:
                            // Fallthrough
                        case MotionEvent.ACTION_CANCEL:
                            // Raw screen coordinates are used because the window moves under the
                            // finger, which would shift view-relative coordinates; e.g. start x
                            // -100 and a 50 px drag to the right give -50 before clamping.
                            layoutParams.x = initialX + (int) (event.getRawX() - touchDownX);
                            layoutParams.y = initialY + (int) (event.getRawY() - touchDownY);
                            layoutParams.x = minMax(minX, layoutParams.x, maxX);
                            layoutParams.y = minMax(minY, layoutParams.y, maxY);
                            windowManager.updateViewLayout(v, layoutParams);
                            return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Must run before addCallView(), since moveCallViewTo() does nothing without a root view.
     */
    private void addRootView() {
        // Invisible full-screen view used to measure the area the call view can be moved in.
        rootView = new View(context) {
            {
                // Nothing is drawn; the view exists only so its width and height can be read.
                setWillNotDraw(true);
            }
        };
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,                    // Use whole screen real estate.
                WindowManager.LayoutParams.MATCH_PARENT,
                getRootType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE               // Don't allow touch events
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,    //   or become a focused window.
                PixelFormat.TRANSPARENT                                     // Transparency.
        );
        ViewUtils.addViewSilently(windowManager, rootView, params);
    }

    /**
     * Clamps value into [min, max]; if min exceeds max, max wins.
     */
    private static int minMax(int min, int value, int max) {
        return Math.min(Math.max(min, value), max);
    }

    /**
     * Moves the call window so its centre sits at the given screen ratios, where 0 is the left or
     * top edge and 1 the right or bottom edge; centered adds an 8 dp inset from the edges.
     */
    private void moveCallViewTo(final float xRatio, final float yRatio, final boolean animate, final boolean centered) {
        if (callView != null && rootView != null) {
            // Before the first layout the sizes are zero and the bounds would be wrong, so the
            // move is retried on a later message loop pass until the view has been measured.
            if (callView.getWidth() == 0 || callView.getHeight() == 0) {
                callView.post(new Runnable() {
                    @Override
                    public void run() {
                        moveCallViewTo(xRatio, yRatio, animate, centered);
                    }
                });
            } else {
                final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) callView.getLayoutParams();
                final int startX = layoutParams.x;
                final int startY = layoutParams.y;
                final int minX = -(rootView.getWidth() - callView.getWidth()) / 2;
                final int maxX = (rootView.getWidth() - callView.getWidth()) / 2;
                final int minY = -(rootView.getHeight() - callView.getHeight()) / 2;
                final int maxY = (rootView.getHeight() - callView.getHeight()) / 2;
                // dpToPx converts to pixels using the display density; e.g. 16 px at density 2.
                final float margin = centered ? AndroidUtils.dpToPx(8f, inflater.getContext().getResources()) : 0f;
                // Worked example: root 1080 px, call view 360 px and margin 16 px give the range
                // -344..344; xRatio 0 maps to (0 - 0.5) * 1080 = -540, which is clamped to -344,
                // the left edge plus the margin.
                final int targetX = minMax((int) (minX + margin), (int) ((xRatio - .5f) * rootView.getWidth()), (int) (maxX - margin));
                final int targetY = minMax((int) (minY + margin), (int) ((yRatio - .5f) * rootView.getHeight()), (int) (maxY - margin));
                if (!animate) {
                    layoutParams.x = targetX;
                    layoutParams.y = targetY;
                    windowManager.updateViewLayout(callView, layoutParams);
                } else {
                    // Animates a 0..1 fraction and interpolates linearly between the start and
                    // target offsets captured above.
                    final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                   @Override
                                                   public void onAnimationUpdate(ValueAnimator animation) {
                                                       // If the overlay is hidden mid-animation, the
                                                       // animator stops instead of updating a removed
                                                       // window.
                                                       if (callView != null && isShown) {
                                                           final float f = animation.getAnimatedFraction();
                                                           layoutParams.x = (int) (startX * (1 - f) + targetX * f);
                                                           layoutParams.y = (int) (startY * (1 - f) + targetY * f);
                                                           windowManager.updateViewLayout(callView, layoutParams);
                                                       } else {
                                                           animation.cancel();
                                                       }
                                                   }
                                               }
                    );
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.start();
                }
            }
        }
    }

    /**
     * From Oreo on, both windows use TYPE_APPLICATION_OVERLAY; before that, the measuring window
     * uses TYPE_SYSTEM_OVERLAY.
     */
    @SuppressLint("InlinedApi")
    private static int getRootType() {
        return AppInfo.isAtLeastOreo()
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    /**
     * Before Oreo the call window uses TYPE_PHONE, unlike the root window.
     */
    @SuppressLint("InlinedApi")
    private static int getViewType() {
        return AppInfo.isAtLeastOreo()
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Releases the video first, then records the window position before removing the window.
     */
    private void removeCallView() {
        if (consumerView != null) {
            final Participant participant = consumerView.participant();
            // Releases only if the participant still renders into this view, so a consumer set
            // elsewhere in the meantime is left alone.
            if (participant != null && participant.getVideoConsumer() == consumerView) {
                participant.releaseVideoConsumer();
            }
            consumerView = null;
        }
        if (callView != null) {
            if (rootView != null) {
                final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) callView.getLayoutParams();
                // Converts the centre offset back to a ratio, the inverse of moveCallViewTo();
                // e.g. x -344 on a 1080 px root gives 0.5 - 0.3185 = 0.18. centered is false, so
                // restoring applies no extra margin.
                final float x = 0.5f + (float) layoutParams.x / (float) rootView.getWidth();
                final float y = 0.5f + (float) layoutParams.y / (float) rootView.getHeight();
                coordinates = new Coordinates(x, y, false);
                // Without a root view there is no width to compute the ratio from, so the window
                // is removed at once and the old coordinates are kept.
                animateAndRemove(callView, windowManager);
            } else {
                ViewUtils.removeViewSilently(windowManager, callView, false);
            }
            // Cleared immediately even though the exit animation is still running; the listener
            // holds its own reference for the removal.
            callView = null;
        }
    }

    private void removeRootView() {
        if (rootView != null) {
            ViewUtils.removeViewSilently(windowManager, rootView, false);
            rootView = null;
        }
    }

    /**
     * Hides the overlay once no call exists; otherwise attaches the video of the remote
     * participant, or of the first one in a conference, to the consumer view.
     */
    private void updateViews() {
        final Call call = Rtcc.instance().call().getCall();
        if (call == null) {
            hide(context);
            return;
        }
        // Nothing is bound while the views are missing or the overlay is hidden.
        if (callView == null || consumerView == null || !isShown) return;
        final boolean isVideoEnabled = call.getVideo().isReceiving();
        final Participant participant;
        if (call.isConference()) {
            final Participant[] participants = call.getMedia().getParticipantList();
            // An empty conference list leaves participant null, so no consumer is set.
            participant = participants.length > 0
                    ? participants[0]
                    : null;
        } else {
            participant = call.getParticipant();
        }
        // When no video is being received, the current consumer is left as it is rather than
        // released.
        if (isVideoEnabled && participant != null) {
            participant.setVideoConsumer(consumerView);
        }
    }

    /**
     * Shrinks and fades the view, then ViewRemovalListener removes it from the window manager when
     * the animation ends; the ViewPropertyAnimator starts on its own without start().
     */
    private void animateAndRemove(View view, WindowManager windowManager) {
        view.animate()
                .scaleX(0f)
                .scaleY(0f)
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new ViewRemovalListener(this, view, windowManager));
    }

    /**
     * Unregistering first stops bus events from rebinding video during teardown; the call view
     * goes before the root view because its saved position is computed from the root view's size.
     */
    private void doHide() {
        Rtcc.instance().bus().unregister(this);
        removeCallView();
        removeRootView();
        isShown = false;
    }

    /**
     * Returns with a warning when the feature is off, and also posts a notification asking for
     * permission when overlays are not allowed; neither case sets isShown.
     */
    private void doShow(Coordinates coordinates) {
        if (!UniversalFeature.CALL_OVERLAY.isEnabled(context)) {
            Universal.getLog().warn(UniversalFeature.CALL_OVERLAY.describe(context));
            return;
        }
        if (!AndroidUtils.canDrawOverlays(context)) {
            Universal.getLog().warn("Manifest.permission.SYSTEM_ALERT_WINDOW not granted");
            UniversalNotification.OVERLAY_PERMISSION_REQUIRED.show(context);
            return;
        }
        // A null argument keeps the position saved by the last hide.
        if (coordinates != null) {
            this.coordinates = coordinates;
        }
        UniversalNotification.OVERLAY_PERMISSION_REQUIRED.cancel(context);
        Rtcc.instance().bus().register(this);
        // Order matters: the root view must exist before addCallView() positions the call window,
        // and isShown must be true before updateViews() binds the video.
        addRootView();
        addCallView();
        isShown = true;
        updateViews();
    }

    public static void hide(Context context) {
        // Checking the field first keeps hide() from creating an instance just to find nothing
        // shown.
        if (singleton == null) return;
        final CallOverlay overlay = instance(context);
        if (!overlay.isShown) return;
        overlay.doHide();
    }

    /**
     * Double-checked locking: the unsynchronised read avoids locking once the instance is built,
     * and the second read inside the lock stops two threads from creating two instances.
     */
    public static CallOverlay instance(Context context) {
        CallOverlay result = singleton;
        if (result == null) {
            synchronized (ScreencastManager.class) {
                result = singleton;
                if (result == null) {
                    result = new CallOverlay(context.getApplicationContext());
                    singleton = result;
                }
            }
        }
        return result;
    }

    /**
     * Returns false without creating the singleton.
     */
    public static boolean isShown() {
        final CallOverlay overlay = singleton;
        return overlay != null && overlay.isShown;
    }

    public static void show(Context context) {
        show(context, null);
    }

    /**
     * Show the overlay. It can then be dragged by the end-user in any location
     * of his choice within the device display.
     *
     * @param coordinates the relative position of the overlay, or {@code null}. The upper-left
     *                    device corner is the origin and the bottom-right corner
     *                    is the extremity.
     */
    public static void show(Context context, Coordinates coordinates) {
        final CallOverlay overlay = instance(context);
        // When already shown, only a non-null position has an effect, and the move is animated
        // instead of rebuilding the windows.
        if (overlay.isShown) {
            if (coordinates != null) {
                overlay.moveCallViewTo(coordinates.x, coordinates.y, true, coordinates.centered);
            }
            return;
        }
        overlay.doShow(coordinates);
        ScreencastManager.relayoutView();
    }

    /**
     * Hides the overlay and forgets the saved position, so the next show() starts in the default
     * corner.
     */
    public static void terminate(Context context) {
        final CallOverlay overlay = singleton;
        if (overlay != null) {
            hide(context);
            overlay.coordinates = null;
        }
    }

    @Subscribe
    public void onAudioEvent(AudioEvent event) {
        updateViews();
    }

    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        // Only ENDED hides the overlay; other status changes leave it as it is.
        if (event.getStatus() == Call.CallStatus.ENDED) {
            hide(context);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.universal_overlay_fullscreen) {
            // Opens the full call screen only while a call exists.
            if (Rtcc.instance().call().getCall() != null) {
                CallActivity.launch(context);
            }
        } else if (id == R.id.universal_overlay_hangup) {
            final long elapsed = SystemClock.elapsedRealtime();
            // A first tap, or one more than 5 s after the last prompt, only shows the confirmation
            // toast and restarts the window; a second tap within it reports the hangup and
            // interrupts the scenario.
            if (elapsed - lastHangupTry > HANGUP_TAP_TIMEOUT) {
                Toast.makeText(context, ResourceIds.universal_call_hangup_again, Toast.LENGTH_LONG).show();
                lastHangupTry = elapsed;
            } else {
                final CallContext callContext = CallContext.current();
                final Call call = Rtcc.instance().call().getCall();
                // The button press is reported only when both a call context and a call exist; the
                // interrupt happens either way.
                if (callContext != null && call != null) {
                    ReportSender.reportButtonPress(callContext, CallButton.HANGUP, false, call, callContext.media);
                }
                Universal.getScenarioManager().interrupt();
            }
        }
    }

    /**
     * Moves with animation and no edge margin; event.x and event.y are screen ratios, as in
     * moveCallViewTo().
     */
    @Subscribe
    public void onLocationEvent(LocationEvent event) {
        moveCallViewTo(event.x, event.y, true, false);
    }

    @Subscribe
    public void onParticipantEvent(ParticipantEvent event) {
        updateViews();
    }

    @Subscribe
    public void onParticipantsEvent(ParticipantsEvent event) {
        updateViews();
    }

    @Subscribe
    public void onVideoEvent(VideoEvent event) {
        updateViews();
    }

    /**
     * Carries a target position, as screen ratios, for onLocationEvent().
     */
    static class LocationEvent {
        private final float x;
        private final float y;

        LocationEvent(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Position as ratios of the screen size, 0 to 1 from the top-left corner; centered adds the 8
     * dp edge margin when the position is applied.
     */
    public class Coordinates {
        private float x;
        private float y;
        private boolean centered;

        public Coordinates(float x, float y, boolean centered) {
            this.x = x;
            this.y = y;
            this.centered = centered;
        }
    }
}
