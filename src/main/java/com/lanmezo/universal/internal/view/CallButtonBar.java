/*
 * Shows one row of call buttons for either the local side or the remote side of a call, and draws
 * a text label for that side. build() stores the CallContext and its media state, then inflate()
 * replaces every child with one CallButtonImageView per requested CallButton type. update(Call)
 * then walks those children and sets each button's activated and enabled flags from the SDK call
 * modules and the remote state, so build must run before update. Presses are passed to a single
 * Listener along with the isRemote flag, and hide()/show() fade the whole bar.
 */
package com.lanmezo.universal.internal.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.internal.model.GpsRequest;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.util.AndroidUtils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;

@Keep
public class CallButtonBar extends LinearLayout implements View.OnClickListener {
    /**
     * These interpolators are shared by every bar. hide() uses the accelerating one with factor
     * 1.5, so the fade-out starts slowly; show() uses the decelerating one, so the fade-in ends
     * slowly.
     */
    public static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator(1.5f);
    public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    /**
     * The remote flag lets one listener serve both the local bar and the remote bar and tell apart
     * which side's button was pressed.
     */
    @Keep
    public interface Listener {
        /**
         * Called whenever a button is pressed
         */
        void onCallButtonClick(CallButtonImageView imageView, CallButton button, boolean remote);
    }

    /**
     * init() sets this paint to white, centered, 14dp text; dispatchDraw() uses it for both
     * labels.
     */
    private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String localLabel;
    private String remoteLabel;
    private Listener listener;
    private boolean isRemote;
    /**
     * Taken from session.media in build(); null before build(). update() falls back to false for
     * every remote flag while it is null.
     */
    private RemoteState remoteState;
    private CallContext session;

    public CallButtonBar(Context context) {
        super(context);
        init();
    }

    public CallButtonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CallButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returning false shows a child's pressed state at once; a delay is only useful in containers
     * that scroll.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    private void init() {
        // In the layout editor a fixed sample set of buttons is inflated, so the bar has content
        // without a CallContext.
        if (isInEditMode()) {
            inflate(CallButton.MICRO, CallButton.AUDIO_SOURCE, CallButton.VIDEO, CallButton.VIDEO_PAUSE_RESUME,
                    CallButton.VIDEO_SOURCE, CallButton.FLASH, CallButton.SHARE_MEDIA, CallButton.HANGUP);
        }
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(AndroidUtils.dpToPx(14.0f, getResources()));
        // Both labels are read once here; an empty string suppresses drawing in dispatchDraw().
        localLabel = getContext().getString(ResourceIds.universal_call_local_bar_label);
        remoteLabel = getContext().getString(ResourceIds.universal_call_remote_bar_label);
    }

    /**
     * Stores the session and the side, then rebuilds the children from the session's remote or
     * host button list. Calling it again replaces every button.
     */
    public void build(CallContext session, boolean remote) {
        this.session = session;
        this.remoteState = session.media;
        this.isRemote = remote;
        // Only the remote bar clears willNotDraw, so a bar is marked as drawing itself only when
        // it is remote.
        setWillNotDraw(!remote);
        inflate(remote ? session.getRemoteButtons() : session.getHostButtons());
    }

    /**
     * Children are drawn first, then the label is drawn on top of them, centered horizontally.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int w = canvas.getWidth() / 2;
        // h is one full text line (descent minus ascent) and is used to push the remote label's
        // baseline below the bar.
        float h = labelPaint.descent() - labelPaint.ascent();
        if (isRemote) {
            if (!TextUtils.isEmpty(remoteLabel)) {
                // The baseline sits at bar height plus one line, so the remote label is drawn
                // beneath the bottom edge.
                canvas.drawText(remoteLabel, w, canvas.getHeight() + h, labelPaint);
            }
        } else {
            if (!TextUtils.isEmpty(localLabel)) {
                // A baseline of 0 places the local label's glyphs above the bar's top edge.
                canvas.drawText(localLabel, w, 0, labelPaint);
            }
        }
    }

    /**
     * Linear scan over direct children that returns the first button with the given type. It
     * returns null when the type was not inflated or the bar is empty.
     */
    public CallButtonImageView find(CallButton type) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CallButtonImageView) {
                CallButtonImageView button = (CallButtonImageView) child;
                if (button.getType() == type) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * Fades alpha to 0 and sets GONE only when the animation ends, so the bar keeps taking space
     * during the fade.
     */
    public void hide() {
        animate().alpha(0f)
                .setInterpolator(ACCELERATE_INTERPOLATOR)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
    }

    /**
     * Clears the bar, then adds one view per distinct non-null type in the order given. A null or
     * empty array leaves the bar empty.
     */
    protected void inflate(CallButton... types) {
        removeAllViews();
        if (types == null || types.length == 0) {
            return;
        }

        Context context = getContext();
        // Ensures at most one SHARE_STOP is added automatically per inflate.
        boolean autoShareStop = false;

        //Add a SHARE_STOP button before the first share button unless it is already requested
        Set<CallButton> shareButtons = EnumSet.of(CallButton.SHARE_MEDIA, CallButton.SHARE_PHOTO,
                CallButton.SHARE_PICTURE, CallButton.SCREENCAST, CallButton.SNAPSHOT);

        //Remove duplicates and preserve order
        Set<CallButton> buttons = new LinkedHashSet<>(Arrays.asList(types));
        // Example: (MICRO, SHARE_PHOTO, SCREENCAST, MICRO) dedupes to MICRO, SHARE_PHOTO,
        // SCREENCAST and produces the children MICRO, SHARE_STOP, SHARE_PHOTO, SCREENCAST.
        for (CallButton type : buttons) {
            if (type == null) {
                continue;
            }

            // SHARE_STOP is inserted directly before the first share-type button only when the
            // caller did not list SHARE_STOP. If the caller listed it, it stays at the caller's
            // position.
            if (!autoShareStop && shareButtons.contains(type) && !buttons.contains(CallButton.SHARE_STOP)) {
                autoShareStop = true;
                addView(CallButton.SHARE_STOP.inflate(context, this));
            }
            // A type whose inflate returns null is skipped silently.
            CallButtonImageView button = type.inflate(context, this);
            if (button != null) {
                addView(button);
            }
        }
    }

    public boolean isRemote() {
        return isRemote;
    }

    /**
     * Views that are not CallButtonImageView are ignored, and nothing is reported until a listener
     * is set.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof CallButtonImageView && listener != null) {
            CallButtonImageView buttonView = (CallButtonImageView) v;
            listener.onCallButtonClick(buttonView, buttonView.getType(), isRemote);
        }
    }

    public void setOnCallButtonClickListener(Listener l) {
        this.listener = l;
    }

    public void show() {
        // The ViewPropertyAnimator keeps its listener between animations, so it is cleared here;
        // otherwise hide()'s GONE callback would fire when the fade-in ends.
        animate().setListener(null).alpha(1f)
                .setInterpolator(DECELERATE_INTERPOLATOR)
                .start();
        // Visibility is restored at once so the fade-in can be seen after hide() ended with GONE.
        setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes every button's state from the live call, so it can be called repeatedly. Buttons
     * keep their previous state while the call is not ACTIVE.
     */
    public void update(Call call) {
        //Only update the buttons while the call is active
        if (call == null || call.getStatus() != Call.CallStatus.ACTIVE) {
            return;
        }
        AudioModule audio = call.getMediaSession();
        VideoModule videoModule = call.getVideo();
        VideoProducer producer = videoModule.getProducer();

        // The producer's concrete class decides which local camera controls apply: stream camera,
        // UVC camera or player.
        boolean isUvc = producer instanceof UvcProducer;
        boolean isStream = producer instanceof MyVideoProducerCameraView;
        MyVideoProducerCameraView producerView = isStream ? (MyVideoProducerCameraView) producer : null;

        ScreenshareModule statsHistory = call.getScreenshare();
        RecordingModule recordingModule = call.getMedia().getFloorController();

        boolean isConference = call.isConference();
        boolean isSending = videoModule.isSending();
        boolean isRecording = recordingModule.isRecording();
        // Media sharing counts as active when either the screenshare module or
        // ProgressivexImageView reports it.
        boolean isMediaSending = statsHistory.isSending() || ProgressivexImageView.isSending();
        boolean isMediaReceiving = statsHistory.isReceiving() || ProgressivexImageView.isReceiving();
        boolean isReceiving = videoModule.isReceiving();
        boolean isPlayerView = producer instanceof MyVideoProducerPlayerView;

        boolean hasRemoteState = remoteState != null;
        boolean remoteMuted = hasRemoteState && this.remoteState.isMuted();
        boolean remoteCameraEnabled = hasRemoteState && this.remoteState.isCameraEnabled();
        boolean remoteCameraPaused = hasRemoteState && this.remoteState.isCameraPaused();
        boolean remoteFlashAvailable = hasRemoteState && this.remoteState.isFlashAvailable();

        boolean remotePlayerEnabled = hasRemoteState && this.remoteState.isPlayerEnabled();
        boolean remotePlayerPaused = hasRemoteState && this.remoteState.isPlayerPaused();
        boolean remoteFlashEnabled = hasRemoteState && this.remoteState.isFlashEnabled();

        // Sharing also covers video sent from a player producer or received while the remote
        // player is on. Example: isSending true with a player producer makes isShareSending true,
        // which disables the share buttons and enables the local SHARE_STOP.
        boolean isShareSending = isMediaSending || (isSending && isPlayerView);
        boolean isShareReceiving = isMediaReceiving || (isReceiving && remotePlayerEnabled);
        boolean isSharing = isShareSending || isShareReceiving;

        // True when any video or media flows in either direction; SAVE_MEDIA depends only on this.
        boolean isCameraActive = isSending || isReceiving || isMediaSending || isMediaReceiving;

        for (int i = 0, l = getChildCount(); i < l; i++) {
            View child = getChildAt(i);
            if (child instanceof CallButtonImageView) {
                CallButtonImageView button = (CallButtonImageView) child;

                switch (button.getType()) {
                    case MICRO:
                        if (isRemote) {
                            button.setActivated(!remoteMuted);
                        } else {
                            // If no microphone is available, the local activated state is left
                            // unchanged; the button is still enabled.
                            if (audio.isMicrophoneAvailable()) {
                                button.setActivated(!audio.isRecorderMuted());
                            }
                        }
                        button.setEnabled(true);
                        break;
                    case VIDEO: {
                        // On the local bar, VIDEO is disabled while a player producer is sending.
                        button.setActivated(isRemote ? remoteCameraEnabled : isSending);
                        button.setEnabled(isRemote || !isPlayerView);
                        break;
                    }
                    case VIDEO_SOURCE: {
                        // The local camera switch needs a stream camera that is currently sending.
                        button.setEnabled(isRemote ? remoteCameraEnabled : isSending && isStream);
                        break;
                    }
                    case AUDIO_SOURCE: {
                        // Image level 0 shows the headset route and 1 shows every other route.
                        // Only the local side can change the route.
                        button.setImageLevel(audio.getAudioRoute() == AudioModule.AudioRoute.HEADSET ? 0 : 1);
                        button.setEnabled(!isRemote);
                        break;
                    }
                    case VIDEO_PAUSE_RESUME: {
                        if (isRemote) {
                            button.setActivated(remoteCameraPaused);
                            button.setEnabled(remoteCameraEnabled);
                        } else {
                            boolean isVideo = isStream || isUvc;
                            // Pause is reflected only for stream or UVC producers that are also
                            // PreviewView instances.
                            button.setActivated(isVideo && producer instanceof PreviewView && ((PreviewView) producer)
                                    .isPaused());
                            button.setEnabled(isVideo && isSending);
                        }
                        break;
                    }
                    case SHARE_MEDIA: {
                        // Blocked while anything is shared in either direction; activated shows
                        // sharing only in this bar's own direction.
                        button.setEnabled(!isSharing);
                        if (isRemote) {
                            button.setActivated(isMediaReceiving);
                        } else {
                            button.setActivated(isMediaSending);
                        }
                        break;
                    }
                    case FLASH: {
                        if (isRemote) {
                            button.setActivated(remoteFlashEnabled);
                            // Remote flash can only be used while the remote camera is not paused.
                            button.setEnabled(remoteFlashAvailable && !remoteCameraPaused);
                        } else {
                            // producerView is non-null only when isStream, so the isStream check
                            // must come first.
                            button.setEnabled(isStream && producerView.isFlashAvailable() && !producerView.isPaused());
                            button.setActivated(isStream && producerView.isFlashEnabled());
                        }
                        break;
                    }
                    case ERASE: {
                        // Enabled while media is shared, or when the local preview is paused, or,
                        // for the host role only, when the remote camera or remote player is
                        // enabled and paused.
                        boolean enabled = isMediaSending || isMediaReceiving;
                        if (!enabled) {
                            enabled = producer instanceof PreviewView && ((PreviewView) producer).isPaused() ||
                                    (session != null ? session.params.getRole() : null) == CallContext.Role.HOST && (remoteCameraEnabled && remoteCameraPaused || remotePlayerEnabled && remotePlayerPaused);
                        }
                        button.setEnabled(enabled);
                        break;
                    }
                    case SHARE_STOP: {
                        // Always shown activated; it is usable only while sharing flows in this
                        // bar's direction.
                        button.setActivated(true);
                        if (isRemote) {
                            button.setEnabled(isShareReceiving);
                        } else {
                            button.setEnabled(isShareSending);
                        }
                        break;
                    }
                    case RECORDING_PAUSE_RESUME: {
                        button.setActivated(isConference && isRecording);
                        // Usable only in a conference when recording is running and nothing is
                        // pending.
                        button.setEnabled(isConference && !recordingModule.isPending() && recordingModule.isRunning());
                        break;
                    }

                    case SHARE_PHOTO:
                    case SHARE_PICTURE: {
                        button.setEnabled(!isSharing);
                        break;
                    }
                    case SCREENCAST: {
                        button.setEnabled(!isSharing);
                        break;
                    }
                    case GEOLOCATION: {
                        // Only the remote bar enables it, and it is activated while that side's
                        // GPS request has started.
                        button.setEnabled(isRemote);
                        GpsRequest geolocation = remoteState.getGpsRequest();
                        button.setActivated(isRemote && geolocation != null && geolocation.isStarted());
                        break;
                    }
                    case SAVE_MEDIA: {
                        button.setEnabled(isCameraActive);
                        break;
                    }
                    case SNAPSHOT: {
                        // Disabled while media flows the opposite way to this bar. Otherwise the
                        // remote bar needs unpaused received video, and the local bar needs an
                        // unpaused PreviewView that is sending.
                        if (isRemote && isMediaSending) {
                            button.setEnabled(false);
                        } else if (!isRemote && isMediaReceiving) {
                            button.setEnabled(false);
                        } else {
                            if (isRemote) {
                                button.setEnabled(isReceiving && !remoteCameraPaused && !remotePlayerPaused);
                            } else {
                                button.setEnabled(isSending && producer instanceof PreviewView && !((PreviewView) producer).isPaused());
                            }
                        }
                        break;
                    }
                    case MESSAGES: {
                        button.setEnabled(true);
                        break;
                    }
                    case HANGUP: {
                        button.setEnabled(true);
                        break;
                    }
                    // Any type not handled above is simply enabled.
                    default: {
                        button.setEnabled(true);
                    }
                }
            }
        }
    }
}
