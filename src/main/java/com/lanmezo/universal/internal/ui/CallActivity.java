/*
 * Drives the screen of one active call. It ties the call's video, screenshare, progressive-image
 * and message views to the Rtcc call read in onCreate, and to the CallContext held by the current
 * scenario CallStep. Work arrives from lifecycle callbacks, from bus subscriptions that live
 * between onStart and onStop, from button-bar clicks, from dialog and device callbacks, and from
 * data channel actions routed through handleAction. Most paths end in refreshAll, which rebuilds
 * view visibility and producer and consumer bindings from the call modules and from the shared
 * sessionState fields. Clicks flagged local send commands to the peer, while other clicks and
 * incoming actions change local media. The lifecycleState flag turns refreshAll into a no-op while
 * the activity is on its way down.
 */
package com.lanmezo.universal.internal.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.internal.annotation.codec.CommandParser;
import com.lanmezo.universal.internal.annotation.codec.CommandParserFactory;
import com.lanmezo.universal.internal.call.ScreenshareEndedEvent;
import com.lanmezo.universal.internal.call.CallUtils;
import com.lanmezo.universal.internal.location.LocationRequestDialog;
import com.lanmezo.universal.internal.location.LocationService;
import com.lanmezo.universal.internal.messaging.CenteredItemDecoration;
import com.lanmezo.universal.internal.messaging.IncomingAdapter;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.MessageRepository;
import com.lanmezo.universal.internal.messaging.MessagesDialogFragment;
import com.lanmezo.universal.internal.messaging.SwipeCallback;
import com.lanmezo.universal.internal.messaging.TouchThroughRecyclerView;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.GpsRequest;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.proposition.PropositionDialogFragment;
import com.lanmezo.universal.internal.report.ReportSender;
import com.lanmezo.universal.internal.request.CapabilityManager;
import com.lanmezo.universal.internal.request.SwitchManager;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonBar;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.FrameSink;
import com.lanmezo.universal.internal.view.MyScreenshareConsumerView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerImageView;
import com.lanmezo.universal.internal.view.MyScreenshareProducerWebView;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.internal.view.PreviewView;
import com.lanmezo.universal.internal.view.ProgressivexImageView;
import com.lanmezo.universal.internal.view.SystemBarConfig;
import com.lanmezo.universal.internal.view.UvcPreview;
import com.lanmezo.universal.internal.view.UvcProducer;
import com.lanmezo.universal.internal.view.VideoPlayerBar;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.media.MediaRef;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.PairFilterTask;
import com.lanmezo.universal.media.MediaFilePair;
import com.lanmezo.universal.media.SaveMetadataListTask;
import com.lanmezo.universal.media.UploaderService;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.steps.CallStep;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.CallOptions;
import com.lanmezo.universal.util.AndroidUtils;
import com.lanmezo.universal.util.AppUtils;
import com.lanmezo.universal.util.FullscreenHelper;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannel;
import net.midanex.sdk.FrameConsumer;
import net.midanex.sdk.Participant;
import net.midanex.sdk.ParticipantManager;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.VideoSink;
import net.midanex.sdk.event.call.FloorEvent;
import net.midanex.sdk.event.call.ParticipantEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.ProgressivexEvent;
import net.midanex.sdk.event.call.ProgressivexStopEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ViewUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements many listener interfaces, so dialogs, views, the message adapter and the USB device
 * manager call straight back into this instance instead of through separate listener objects.
 */
public class CallActivity extends AppCompatActivity
        implements CallButtonBar.Listener, FullscreenHelper.Callback, ShareContentDialog.ShareContentListener, MyVideoProducerCameraView.CameraCallback, MyVideoProducerPlayerView.PlayerCallback, VideoPlayerBar.ShowListener, CameraSwitchDialogFragment.CameraSwitchListener, ScreenShareDialog.ScreenShareListener, LocationRequestDialog.LocationRequestListener, DeviceListener, PropositionDialogFragment.VisibilityListener, IncomingAdapter.QuickActionListener, IncomingAdapter.OverlayClickListener, IncomingAdapter.OverlayLongClickListener {
    private static final Logger LOG = Logger.getLogger("CallActivity");
    /**
     * Static, so the id outlives activity recreation. saveHighResPicture creates it lazily and
     * assignUhdMetadata replaces it, so the UHD captures taken before one assign share a single
     * session id.
     */
    private static String sessionId = null;
    /**
     * Static cache keyed by metadata filename. saveHighResPicture adds an entry after each
     * successful save, and assignUhdMetadata looks entries up by the ids the peer sends back.
     * Nothing in this class removes entries.
     */
    private static HashMap<String, Metadata> metadataCache = new HashMap<String, Metadata>();

    /**
     * NEW_TASK lets the intent start from a non-activity context such as a service. CLEAR_TOP
     * drops any activities stacked above an existing CallActivity in that task.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static void launch(Context context) {
        context.startActivity(createIntent(context));
    }

    /**
     * Decides whether the button bars may stay visible without an auto-hide timeout. The call must
     * be ACTIVE with a session, and no video may be flowing in either direction. Receiving a
     * screenshare gives false, sending one gives true only for a ScreencastManager producer in
     * SCREEN mode, and no screenshare at all gives true. For example, an active audio-only call
     * with nothing shared returns true, so resetInactivityTimer skips hideAfter.
     */
    private static boolean isScreenshareActive(Call call, CallContext session) {
        if (call != null && call.getStatus() == Call.CallStatus.ACTIVE && session != null) {
            VideoModule videoModule = call.getVideo();
            ScreenshareModule screenshareModule = call.getScreenshare();
            // When any video is sent or received, control skips to the final return false, so
            // video calls always get the timed hide.
            if (!videoModule.isSending() && !videoModule.isReceiving()) {
                if (screenshareModule.isReceiving()) return false;
                if (screenshareModule.isSending()) {
                    return screenshareModule.getProducer() instanceof ScreencastManager &&
                            session.display.uiOptions == ShareType.SCREEN;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * MediaActionSound only exists from API 16, hence the target annotation; the caller also
     * checks AppInfo.shouldPlayShutterSound first.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void playShutterSound() {
        new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * Thin subclass of the shared save task that hands the saved pair to a callback once the base
     * class has finished its own post-processing. The pair may be null when the save failed, and
     * onSaved in saveHighResPicture checks for that.
     */
    private static class SaveMediaTask extends com.lanmezo.universal.media.SaveMediaTask {

        interface SaveCallback {

            void onSaved(MediaFilePair media);
        }

        private SaveCallback callback;

        private SaveMediaTask(Context context, Bitmap bitmap, Metadata metadata, SaveCallback callback) {
            super(context, bitmap, metadata);
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(MediaFilePair response) {
            // The base onPostExecute runs first, so the callback only sees a result the base task
            // has fully handled.
            super.onPostExecute(response);
            callback.onSaved(response);
        }
    }

    /**
     * Same callback pattern for a batch metadata save: the list handed to onListReady is whatever
     * the base task produced, and assignUhdMetadata builds its UHD_ASSIGNED reply from it.
     */
    private static class MetadataListTask extends SaveMetadataListTask {
        interface ListCallback {
            void onListReady(List<Metadata> metadataList);
        }

        private ListCallback callback;

        public MetadataListTask(Context context, List<Metadata> metadata, MetadataListTask.ListCallback callback) {
            super(context, metadata);
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(List<Metadata> metadataList) {
            super.onPostExecute(metadataList);
            this.callback.onListReady(metadataList);
        }
    }

    /**
     * Save task used by saveMedia. It owns the snapshot bitmap from execute onward and frees it
     * when the save is done, so callers must not touch the bitmap after execute.
     */
    private static class BitmapRecycleTask extends com.lanmezo.universal.media.SaveMediaTask {
        private BitmapRecycleTask(Context context, Bitmap bitmap, Metadata metadata) {
            super(context, bitmap, metadata);
        }

        @Override
        protected void onPostExecute(MediaFilePair response) {
            super.onPostExecute(response);
            // The recycle waits until after the base onPostExecute, so the background save has
            // finished reading the pixels before they are freed.
            bitmap.recycle();
        }
    }

    /**
     * Coarse lifecycle direction. onCreate, onStart, onRestart and onResume set ASCENDING, while
     * onPause, onStop and onDestroy set DESCENDING; refreshAll checks it so views released in
     * releaseOverlays are not re-bound to the call.
     */
    private enum LifecycleState {
        ASCENDING, DESCENDING
    }

    /**
     * Scenario listener that holds the activity only through a WeakReference, so a CallStep that
     * keeps it registered does not keep a finished activity alive. Every callback checks get() for
     * null. onStart adds it to the current CallStep and onStop removes it.
     */
    public static class ScenarioListener extends WeakReference<CallActivity> implements CallStep.CallStepListener {
        ScenarioListener(CallActivity activity) {
            super(activity);
        }

        @Override
        public void onDataChannelMessage(DataChannelAction action, String payload) {
            CallActivity activity = get();
            if (activity != null) {
                // Data channel messages delivered through the scenario reach the same dispatcher
                // used for all remote commands.
                activity.handleAction(action, payload);
            }
        }

        @Override
        public void onStateChanged() {
            CallActivity activity = get();
            if (activity != null) {
                activity.updateButtons();
            }
        }
    }

    /**
     * Call reference captured once in onCreate. handleStaleCall compares it with the SDK's current
     * call to detect a reference that went stale while the activity was in the background.
     */
    private Call call;
    /**
     * Peer state used by handleLocalButton to pick the opposite command (mute versus unmute and so
     * on). It is session.media, or a fresh RemoteState when there is no session.
     */
    private RemoteState callModel;
    /**
     * Delegate of the current CallStep; isCallInvalid has already required a non-null delegate
     * before onCreate reads it.
     */
    private CallContext session;
    /**
     * The session's display options, shared with views and dialogs. They hold the share type,
     * title, url, video attachment, picking flags, pending flags and location, and they outlive
     * this activity instance.
     */
    private CallOptions sessionState;
    private DataChannel dataChannel;
    /**
     * Created with the activity; it stays inert until onStart registers it with a CallStep.
     */
    private final ScenarioListener scenarioListener = new ScenarioListener(this);
    private LifecycleState lifecycleState = LifecycleState.ASCENDING;
    private TouchThroughRecyclerView messagesView;
    private IncomingAdapter messagesAdapter;
    /**
     * Auto hide action bar with 'Tap' detection
     */
    private final boolean hasTouchscreen = Universal.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    /**
     * Shows and hides the button bars after inactivity. It is null before initViews and again
     * after onDestroy, which is why every user of it checks for null first.
     */
    private FullscreenHelper inactivityTimer;
    private FrameLayout contentFrame;
    private CallButtonBar localButtonBar;
    private CallButtonBar remoteButtonBar;
    private VideoPlayerBar videoPlayerBar;
    private MyVideoConsumerView consumerView;
    private ImageView screencastIcon;
    private ImageView noMediaIcon;
    private MyVideoProducerCameraView cameraView;
    private UvcPreview uvcPreview;
    private MyVideoProducerWrapper producerWrapper;
    private MyVideoProducerPlayerView playerView;
    private MyScreenshareProducerWebView screenshareWebView;
    private MyScreenshareProducerImageView screenshareImageView;
    private ProgressivexImageView progressiveImageView;
    private MyScreenshareConsumerView screenshareConsumerView;
    private MyVideoConsumerThumbnailContainer thumbnailContainer;
    private MessageRepository messageRepository;
    /**
     * Largest finger movement, in pixels, that still counts as a tap in dispatchTouchEvent;
     * initViews sets it from the scaled ViewConfiguration value.
     */
    private int touchSlop;
    /**
     * Raw screen coordinates saved at ACTION_DOWN and compared with the up position to measure
     * finger travel.
     */
    private float downX, downY;
    /**
     * Set as soon as the current gesture stops qualifying as a bar-toggle tap, and cleared on
     * ACTION_UP or ACTION_CANCEL for the next gesture.
     */
    private boolean tapCancelled;
    /**
     * Scratch rectangle and location buffers passed to ViewUtils2.isPointOnScreen on every touch
     * event, reused rather than allocated per event.
     */
    private final Rect tapRect = new Rect();
    private final int[] tapLocation = new int[2];
    /**
     * Dialog callbacks
     */
    @Override
    public void pickCameraPicture() {

        // Entry point both from the SHARE_PHOTO button and from a remote SELECT_PHOTO action.
        VideoModule videoModule = call.getVideo();
        VideoProducer videoProducer = videoModule.getProducer();

        // While the in-call camera view is the sending producer, it is hidden and released first
        // so the external camera app can open the camera. The method then re-runs itself after 500
        // ms; the retry does the same check, so it keeps waiting in 500 ms steps until the camera
        // view is no longer the sending producer.
        if (videoModule.isSending() && videoProducer instanceof MyVideoProducerCameraView) {
            producerWrapper.setVisibility(View.GONE);
            videoModule.releaseProducer();
            cameraView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pickCameraPicture();
                }
            }, 500L);
            return;
        }

        // A null intent ends the request silently, and the peer is not told anything in that case.
        Intent intent = CallUtils.createPhotoIntent(this);
        if (intent == null) return;
        // The capture app writes to the EXTRA_OUTPUT uri, so that uri is granted read/write here
        // and revoked again in handlePhotoResult.
        Uri uri = (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        UniversalFileProvider.grantReadWritePermission(this, intent, uri);
        // The peer learns that a photo is being taken before the external activity opens.
        DataChannelAction.SELECTING_PHOTO.send(dataChannel);
        // The target uri is stored in the shared session state rather than a field, so
        // handlePhotoResult can still find it if this activity is recreated while the camera app
        // is in front.
        sessionState.url = uri;
        sessionState.pickingPhoto = true;
        // Request code 201 is routed to handlePhotoResult by onActivityResult.
        startActivityForResult(intent, 201);
    }

    @Override
    public void pickGalleryPicture() {
        // Same pattern for a gallery picture: a null intent ends quietly, otherwise the peer is
        // notified and the result comes back under request code 202.
        Intent intent = CallUtils.createPictureIntent(this);
        if (intent == null) return;
        DataChannelAction.SELECTING_PICTURE.send(dataChannel);
        sessionState.pickingPicture = true;
        startActivityForResult(intent, 202);
    }

    @Override
    public void pickGalleryVideo() {
        // Gallery video picker; its result comes back under request code 203 and is handled by
        // handleVideoResult.
        Intent intent = CallUtils.createVideoIntent(this);
        if (intent == null) return;
        DataChannelAction.SELECTING_VIDEO.send(dataChannel);
        sessionState.pickingVideo = true;
        startActivityForResult(intent, 203);
    }

    @Override
    public void onDismissed() {
        // Reports to the peer that media selection was cancelled.
        DataChannelAction.CANCELLED_MEDIA.send(dataChannel);
    }

    /**
     * Call Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set again here because a recreated instance starts from the field initialiser but still
        // needs refreshAll enabled.
        lifecycleState = LifecycleState.ASCENDING;
        Rtcc rtcc = Rtcc.instance();
        call = rtcc.call().getCall();
        // When no valid call or CallStep exists, the activity finishes before any view is built.
        // Android then goes straight to onDestroy without onStart, so the later lifecycle methods
        // never see uninitialised views.
        if (isCallInvalid(call)) {
            finishCall();
            return;
        }

        // Hardware volume keys adjust the voice-call stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        AppUtils.updateSecureScreen(this);
        session = findSessionFromScenario();
        sessionState = session != null ? session.display : null;
        // Without a session there is still a RemoteState, so handleLocalButton's null check is not
        // what stops the local-button path here.
        callModel = session != null ? session.media : new RemoteState();
        dataChannel = rtcc.dataChannel();
        messageRepository = MessageRepository.forCall(rtcc, call);
        AndroidUtils.disableRotationAnimation(getWindow());
        // Runs last because the views are configured with call, session, sessionState, callModel
        // and dataChannel, which must all be set by now.
        initViews(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling and nulling the helper makes any late resetInactivityTimer or onTapToggle
        // call return at its null check.
        lifecycleState = LifecycleState.DESCENDING;
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
            inactivityTimer = null;
        }
    }

    /*
     * FullscreenHelper.Callback methods
     */

    @Override
    public void onShow() {
        // Called back by the helper when the bars appear: the hide timer is re-armed, and while
        // the bars are shown the video views are told to re-lay themselves out.
        resetInactivityTimer();
        if (inactivityTimer.isShown()) {
            onVisibilityRefresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleState = LifecycleState.ASCENDING;
        // Bus registration is paired with the unregister in onStop, so @Subscribe methods only
        // receive events while the activity is started.
        Rtcc.instance().bus().register(this);
        DeviceManager.instance(this).addDeviceListener(this);
        Step currentStep;
        Scenario scenario = Universal.getScenarioManager().getCurrentScenario();
        if (scenario != null) {
            currentStep = scenario.getCurrentStep();
        } else {
            currentStep = null;
        }

        // Only a CallStep accepts the listener. With any other step, state changes from the
        // scenario do not reach this screen.
        if (currentStep instanceof CallStep) {
            CallStep callStep = ((CallStep) currentStep);
            callStep.addListener(scenarioListener);
        }

        // An overlay-permission notification posted while away is no longer needed once the call
        // screen is visible.
        UniversalNotification.OVERLAY_PERMISSION_REQUIRED.cancel(this);
        // Returns early when the call ended or was replaced while stopped; handleStaleCall has
        // already finished or recreated the activity.
        if (handleStaleCall()) return;
        // When background operation is allowed, views were released in onStop instead of onPause,
        // so they are re-bound here. onResume also refreshes in either case.
        if (AppInfo.isBackgroundAllowed()) {
            refreshBars();
        }
        // Annotations drawn on incoming video before the stop are cleared. With globally set to
        // true, ERASE is also sent to the peer when the call is active.
        if (call.getVideo().isReceiving()) {
            eraseShare(true);
        }

        CallUtils.checkUsbCamera(this, call, sessionState);
        // Messages that arrived while the bus subscription was inactive are reloaded from the
        // repository, which replaces the adapter's list instead of appending to it.
        messagesAdapter.replaceMessages(messageRepository.getMessages());
        // The overlay list stays hidden while there is no incoming message to show.
        messagesView.setVisibility(messagesAdapter.isIncomingEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStop() {
        lifecycleState = LifecycleState.DESCENDING;
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
        }

        Step currentStep;
        Scenario scenario = Universal.getScenarioManager().getCurrentScenario();
        if (scenario != null) {
            currentStep = scenario.getCurrentStep();
        } else {
            currentStep = null;
        }

        // Removal uses the step that is current now, which mirrors the registration done in
        // onStart.
        if (currentStep instanceof CallStep) {
            CallStep callStep = ((CallStep) currentStep);
            callStep.removeListener(scenarioListener);
        }

        Rtcc.instance().bus().unregister(this);
        DeviceManager.instance(this).removeDeviceListener(this);
        // Views are released here only when background operation is allowed; otherwise onPause has
        // already released them.
        if (AppInfo.isBackgroundAllowed()) {
            releaseOverlays();
        }

        // super.onStop runs last, after the activity has detached its listeners and views.
        super.onStop();
    }

    @Override
    protected void onPause() {
        lifecycleState = LifecycleState.DESCENDING;
        // Without background permission the views are detached from the call as soon as the
        // activity is paused, not only when it is stopped.
        if (!AppInfo.isBackgroundAllowed()) {
            releaseOverlays();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleState = LifecycleState.ASCENDING;
        // The call may have ended while paused. In that case the activity is finishing or
        // recreating, and nothing below should touch the call.
        if (handleStaleCall()) return;
        refreshBars();
        AppUtils.updateSecureScreen(this);
        // A set recording flag asks resume to show the location request dialog once. It is cleared
        // first so another resume does not show the dialog again.
        if (sessionState.recording) {
            sessionState.recording = false;
            LocationRequestDialog.show(getSupportFragmentManager());
        }

        // A set audio flag asks resume to start a screencast once, and it is consumed the same way
        // before use.
        if (sessionState.audio) {
            sessionState.audio = false;
            startScreencast();
        }

        // A pending proposition is shown again after recreation; showProposition skips any
        // proposition that is not in the CREATED state.
        Proposition proposition = sessionState.proposition;
        if (proposition != null) {
            showProposition(proposition);
        }

        // The network-lost state may have been reached while the bus subscription was off, so it
        // is checked directly.
        if (Rtcc.instance().status() == Rtcc.Status.NETWORK_LOST) {
            NetworkLostDialog.show(getSupportFragmentManager());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        lifecycleState = LifecycleState.ASCENDING;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Web view state goes into the bundle that initViews hands back to restore.
        screenshareWebView.saveState(outState);
        // Player state is stored in sessionState instead of the bundle, because that object lives
        // in the session and initViews restores the player from it.
        sessionState.attachment = playerView.saveState();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the Back key never closes the call screen. It is
        // only forwarded to a sending web share producer, and it also wakes the bars.
        ScreenshareModule screenshareModule = call.getScreenshare();
        ScreenshareProducer producer = screenshareModule.getProducer();
        if (screenshareModule.isSending() && producer instanceof MyScreenshareProducerWebView) {
            ((MyScreenshareProducerWebView) producer).onBackPressed();
        }
        resetInactivityTimer();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The Menu key only wakes the bars and is consumed here.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            resetInactivityTimer();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keyboard and D-pad navigation keys wake the bars on key down, and the event still goes
        // on to normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_TAB:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    resetInactivityTimer();
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Detects a plain tap anywhere on the screen to toggle the bars. The tap must be released
     * within the tap timeout, move less than touchSlop, and never have passed over a button bar,
     * the player bar, a message item, or the web share area outside the video views. The event
     * always continues to super, so child views still get it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                // Falls through on purpose, so the first event of a gesture is checked by the same
                // rules as the moves that follow it.
                downY = event.getRawY();
                // no break
            case MotionEvent.ACTION_MOVE:

                if (tapCancelled) {
                    break;
                }

                // A press that lasts past the system tap timeout is no longer a tap, and the rest
                // of the gesture is ignored until release.
                if (event.getEventTime() - event.getDownTime() > ViewConfiguration.getTapTimeout()) {
                    tapCancelled = true;
                } else {
                    int rawX = (int) event.getRawX();
                    int rawY = (int) event.getRawY();

                    if (ViewUtils2.isPointOnScreen(localButtonBar, rawX, rawY, tapRect, tapLocation)) {
                        tapCancelled = true;
                    } else if (ViewUtils2.isPointOnScreen(remoteButtonBar, rawX, rawY, tapRect, tapLocation)) {
                        tapCancelled = true;
                    } else if (ViewUtils2.isPointOnScreen(videoPlayerBar, rawX, rawY, tapRect, tapLocation)) {
                        tapCancelled = true;
                    } else  if (messagesView.isTouchOnChild(event)) {
                        tapCancelled = true;
                    } else if (ViewUtils2.isPointOnScreen(screenshareWebView, rawX, rawY, tapRect, tapLocation) && !ViewUtils2.isPointOnScreen(producerWrapper, rawX, rawY, tapRect, tapLocation) && !ViewUtils2.isPointOnScreen(consumerView, rawX, rawY, tapRect, tapLocation) && !ViewUtils2.isPointOnScreen(thumbnailContainer, rawX, rawY, tapRect, tapLocation)) {
                        tapCancelled = true;
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap needs no earlier cancellation and a duration under the tap timeout.
                // Example: down at (100, 200) and up at (105, 203) gives dmax 5, so with a slop of
                // 8 px the bars toggle, while an up at (100, 215) gives 15 and does nothing.
                if (!tapCancelled && event.getEventTime() - event.getDownTime() < ViewConfiguration.getTapTimeout()) {

                    float dmax = Math.max(
                            Math.abs(downX - event.getRawX()),
                            Math.abs(downY - event.getRawY()));

                    if (dmax < touchSlop) {
                        onTapToggle();
                    }
                }

                // Reset on every release or cancel, so the next gesture starts with no
                // carried-over state.
                tapCancelled = false;
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Visible bars are hidden at once; hidden bars are shown and get a fresh auto-hide timeout
     * through resetInactivityTimer.
     */
    private void onTapToggle() {
        if (inactivityTimer == null) return;
        if (inactivityTimer.isShown()) {
            inactivityTimer.hide();
        } else {
            resetInactivityTimer();
        }
    }
    /**
     * EventBus
     */
    @net.midanex.sdk.eventbus.Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        // Only ENDED is acted on. The progressive image is stopped before the activity finishes,
        // and all other statuses are ignored.
        switch (event.getStatus()) {
            case ENDED:
                progressiveImageView.stop();
                finishCall();
                return;
            default:
                break;
        }
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onRtccStatus(Rtcc.Status status) {
        switch (status) {
            case IDLE:
            case DISCONNECTING:
                // IDLE and DISCONNECTING both end the screen, and the isFinishing check stops a
                // second finish when one is already under way.
                if (!isFinishing()) {
                    finishCall();
                }
                return;
            case NETWORK_LOST:
                // Other statuses are left for the remaining handlers; this one only shows the
                // dialog.
                NetworkLostDialog.show(getSupportFragmentManager());
                break;
            default:
                break;
        }
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onIncomingMessage(final Message.Incoming message) {
        // While the full messages dialog is open, nothing is added to the overlay list from here.
        if (MessagesDialogFragment.isMessagesDialogShowing(getSupportFragmentManager())) {
            return;
        }

        // A hidden list is made visible first, and the message is delivered again on a later post
        // once the list can lay out. The second call finds the list VISIBLE and falls through to
        // addIncoming.
        if (messagesView.getVisibility() != View.VISIBLE) {
            messagesView.setVisibility(View.VISIBLE);
            // Deliver again once the list is laid out
            messagesView.post(new Runnable() {
                @Override
                public void run() {
                    onIncomingMessage(message);
                }
            });
            return;
        }

        // Buttons refresh after the message is added.
        messagesAdapter.addIncoming(message);
        updateButtons();
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onProgressivex(ProgressivexEvent event) {
        // The progressive picture's source and current bitmap are loaded first, and the fixed Uri
        // parsed from "bitmap" is stored so sessionState.url is not null while the image is
        // running.
        progressiveImageView.setSource(event.getProgress());
        progressiveImageView.loadBitmap(event.getBitmap(), false);
        sessionState.url = Uri.parse("bitmap");
        // The views are only rebuilt when startProgressivex reports that the progressive share
        // started.
        if (CallUtils.startProgressivex(session, call, progressiveImageView)) {
            refreshAll();
        }
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onStopProgressivex(ProgressivexStopEvent event) {
        // The stop event is ignored unless a progressive image is running, so a duplicate stop
        // does not clear the url again.
        if (ProgressivexImageView.isRunning()) {
            progressiveImageView.stop();
            sessionState.url = null;
        }
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onParticipantEvent(ParticipantEvent event) {
        Participant localParticipant = call.getMedia().getLocalParticipant();
        // When the event is about the local participant, the local recorder's mute is aligned with
        // the participant's mute state. For example, if the participant is reported muted while
        // the recorder is live, muteRecorder(true) is called; matching states cause no call.
        if (event.getParticipant().getId() == localParticipant.getId() && call.getMediaSession().isRecorderMuted() != localParticipant.isMuted()) {
            call.getMediaSession().muteRecorder(localParticipant.isMuted());
        }

        updateParticipantViews();
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onParticipantsEvent(ParticipantsEvent event) {
        updateParticipantViews();
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onFloorEvent(FloorEvent event) {
        updateParticipantViews();
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onPropositionEvent(Proposition proposition) {
        showProposition(proposition);
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onScreenshareEvent(ScreenshareEvent event) {
        // Screenshare changes may swap which view produces or consumes, so everything is
        // re-derived and the bars are woken.
        refreshAll();
        resetInactivityTimer();
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onVideoEvent(VideoEvent event) {
        refreshAll();
        resetInactivityTimer();
        // A change in video state may affect whether the USB camera should be used, so CallUtils
        // re-checks it after the refresh.
        CallUtils.checkUsbCamera(this, call, sessionState);
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onRecordingEvent(RecordingEvent event) {
        updateButtons();
    }

    @net.midanex.sdk.eventbus.Subscribe
    public void onRemoteStateGpsEvent(GpsRequest.Event event) {
        // A GPS update that carries a location shakes the geolocation button on the remote bar,
        // when that bar has one, and returns without a button refresh. An update without a
        // location only refreshes the buttons.
        if (event.getLocation() != null) {
            resetInactivityTimer();

            CallButtonImageView gpsButton = remoteButtonBar.find(CallButton.GEOLOCATION);
            if (gpsButton != null) {
                AndroidUtils.createShakeAnimator(gpsButton, 2.0f).start();
            }

            return;
        }

        updateButtons();
    }

    /**
     * onActivityResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes started in this class: 201 photo capture, 202 gallery picture, 203 gallery
        // video, 100 location settings resolution, 300 screen capture consent, and 400 the overlay
        // permission settings screen.
        LOG.debugFormat("onActivityResult(requestCode=%d, resultCode=%d)", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 201:
                handlePhotoResult(resultCode, data);
                break;
            case 203:
                handleVideoResult(resultCode, data);
                break;
            case 202:
                handleGalleryResult(resultCode, data);
                break;
            case 100:
                handleLocationResult(resultCode);
                break;
            case 300:
                handleScreencastResult(resultCode, data);
                break;
            case 400:
                // For 400 the result code is ignored; requestScreencastPermission checks the
                // overlay permission again instead.
                requestScreencastPermission();
                break;
        }
    }

    @Override
    public void onCallButtonClick(CallButtonImageView hostButton, CallButton button, boolean local) {
        LOG.info(String.format("onCallButtonClick(%s)", button.name()));
        // Any button press keeps the bars visible for another full timeout.
        resetInactivityTimer();
        // Without a call only HANGUP does anything: it interrupts the scenario. Every other button
        // is ignored.
        if (call == null) {
            if (button == CallButton.HANGUP) {
                Universal.getScenarioManager().interrupt();
            }
            return;
        }

        // Every press is reported before it is handled, including presses that end up doing
        // nothing.
        ReportSender.reportButtonPress(session, button, local, call, callModel);
        // Clicks flagged local become data channel commands to the peer through handleLocalButton;
        // the rest change local media through handleButtonClick.
        if (local) {
            handleLocalButton(hostButton, button);
        } else {
            handleButtonClick(hostButton, button);
        }

        // Buttons refresh after every handled click, even when handleButtonClick returned early.
        updateButtons();
    }

    /**
     * Applies a button to the local media.
     */
    private void handleButtonClick(CallButtonImageView hostButton, CallButton button) {
        switch (button) {
            case MICRO: {
                AudioModule audio = call.getMediaSession();
                audio.muteRecorder(!audio.isRecorderMuted());
                if (call.isConference()) {
                    call.getMedia().getLocalParticipant().mute(!audio.isRecorderMuted());
                }
                break;
            }
            case VIDEO:
                // Turning the camera on goes through a confirmation dialog in setCameraEnabled;
                // turning it off happens at once.
                setCameraEnabled(!call.getVideo().isSending());
                break;
            case VIDEO_SOURCE:
                // Only switches when the built-in camera view is the producer; the new side is
                // applied without a confirmation dialog.
                toggleCameraSource();
                break;
            case AUDIO_SOURCE: {
                AudioModule audio = call.getMediaSession();
                // The audio route moves to whatever next() returns after the current route.
                audio.setAudioRoute(audio.getAudioRoute().next());
                break;
            }
            // Pause and resume only apply to a sending PreviewView producer. Other producers
            // return before setHoldState, and the click then only refreshes the buttons.
            case VIDEO_PAUSE_RESUME: {
                VideoModule videoModule = call.getVideo();
                if (videoModule.isSending()) {
                    VideoProducer videoProducer = videoModule.getProducer();
                    if (!(videoProducer instanceof PreviewView)) {
                        return;
                    }
                    setHoldState(!((PreviewView) videoProducer).isPaused());
                }
                break;
            }
            case SHARE_MEDIA:
                // When nothing is being shared, the button either stops a playing video attachment
                // or opens the share content picker. When a screenshare or progressive image is
                // active, it stops the picture share instead.
                if (!call.getScreenshare().isSending() && !ProgressivexImageView.isRunning()) {
                    if (call.getVideo().getProducer() instanceof MyVideoProducerPlayerView) {
                        stopPlayer();
                        break;
                    }
                    startPictureSelection();
                    break;
                }
                stopPictureShare();
                break;
            case SHARE_PHOTO:
                pickCameraPicture();
                break;
            case FLASH: {
                VideoModule videoModule = call.getVideo();
                if (videoModule.isSending()) {
                    VideoProducer videoProducer = videoModule.getProducer();
                    if (videoProducer instanceof MyVideoProducerCameraView) {
                        MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) videoProducer;
                        // Flash is only toggled on a sending camera view that reports flash as
                        // available; other cases do nothing.
                        if (cameraView.isFlashAvailable()) {
                            setFlash(!cameraView.isFlashEnabled());
                        }
                    }
                }
                break;
            }
            case ERASE:
                // globally set to true makes a video erase also send ERASE to the peer, through
                // resetCanvas.
                eraseShare(true);
                break;
            case HANGUP:
                // Hanging up is only requested here; confirmHangup decides whether the call
                // actually ends.
                AppUtils.confirmHangup(this);
                break;
            case SHARE_STOP:
                // A running progressive picture is stopped directly. The peer is told
                // STOP_SNAPSHOT, the url is cleared, and the video is restarted so the screen
                // shows live media again.
                if (ProgressivexImageView.isRunning()) {
                    DataChannelAction.STOP_SNAPSHOT.send();
                    progressiveImageView.stop();
                    sessionState.url = null;
                    restartVideo();
                    break;
                }
                stopShare();
                break;
            case SNAPSHOT:
                requestSnapshot();
                break;
            case RECORDING_PAUSE_RESUME: {
                RecordingModule recording = call.getMedia().getFloorController();
                // Pauses only when recording is running and not already paused; every other state,
                // including not recording, calls resume.
                if (!recording.isPaused() && recording.isRecording()) {
                    recording.pause();
                    break;
                }
                recording.resume();
                break;
            }
            case SCREENCAST:
                // The button stops a running ScreencastManager share and otherwise asks to start
                // one.
                if (call.getScreenshare().isSending() && call.getScreenshare().getProducer() instanceof ScreencastManager) {
                    stopScreencast();
                    break;
                }
                startScreencast();
                break;
            case MESSAGES:
                // Incoming overlay messages are cleared first, so they do not stay on screen under
                // the full messages dialog.
                messagesAdapter.dismissAllIncoming();
                MessagesDialogFragment.show(getSupportFragmentManager());
                break;
            default:
                break;
        }
    }

    @Override
    public void onPositive() {
        // The quick-action text comes from string resources, so the reply is sent in the device
        // language.
        messageRepository.sendMessage(getString(R.string.universal_messages_quick_action_positive), session);
        messagesAdapter.dismissAllIncoming();
    }

    @Override
    public void onReply() {
        messagesAdapter.dismissAllIncoming();
        MessagesDialogFragment.show(getSupportFragmentManager());
    }

    @Override
    public void onNegative() {
        // The negative quick action mirrors onPositive with the other canned string and also
        // clears the overlay.
        messageRepository.sendMessage(getString(R.string.universal_messages_quick_action_negative), session);
        messagesAdapter.dismissAllIncoming();
    }

    @Override
    public boolean onOverlayLongClick(Message.Incoming message, IncomingAdapter.OverlayViewHolder holder) {
        Context context = getApplicationContext();
        // The message text is copied with the application context, and returning true consumes the
        // long click so no normal click follows.
        AppUtils.copyToClipboard(context, message.getContent());
        Toast.makeText(context, R.string.universal_messages_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onOverlayClick(Message.Incoming message, IncomingAdapter.OverlayViewHolder holder) {
        // A tap on an overlay message opens the full dialog and clears the overlay, like the reply
        // quick action.
        messagesAdapter.dismissAllIncoming();
        MessagesDialogFragment.show(getSupportFragmentManager());
    }

    /**
     * MyVideoProducerPlayerView.PlayerCallback callbacks
     */
    @Override
    public void onInitialized() {
        // The four player state callbacks follow one pattern: drawings are cleared everywhere
        // (ERASE goes to the peer on an active call), the buttons refresh, and the new player
        // state is reported.
        resetCanvas();
        updateButtons();
        DataChannelAction.STARTED_PLAYER.send(dataChannel);
    }

    @Override
    public void onResumed() {
        resetCanvas();
        updateButtons();
        DataChannelAction.RESUMED_PLAYER.send(dataChannel);
    }

    @Override
    public void onPaused() {
        resetCanvas();
        updateButtons();
        DataChannelAction.PAUSED_PLAYER.send(dataChannel);
    }

    @Override
    public void onDestroyed() {
        resetCanvas();
        updateButtons();
        DataChannelAction.STOPPED_PLAYER.send(dataChannel);
    }

    @Override
    public void onSeekStarted() {
        // Seeking changes the frame, so existing annotations are cleared, but no player-state
        // message is sent.
        resetCanvas();
    }

    /**
     * VideoPlayerBar.ShowListener
     */
    @Override
    public void onVisibilityChanged(boolean show) {

        boolean showRemote = false;
        boolean atLocal = false;
        // Only hosts run the remote bar logic. The usecase bars are scanned for always-visible
        // flags by role, and a LOCAL always-visible bar also pins the local bar below.
        if (session.params.getRole() == CallContext.Role.HOST) {
            Usecase usecase = this.session.usecase;
            Usecase.Bar[] remoteBars = usecase.getBars();

            for (Usecase.Bar bar : remoteBars) {
                if (bar.role == Usecase.Bar.Role.LOCAL && bar.alwaysvisible) {
                    atLocal = true;
                }

                if (bar.role == Usecase.Bar.Role.REMOTE && bar.alwaysvisible) {
                    showRemote = true;
                }
            }

            // The remote bar stays up when it is always visible or when show is requested.
            // Otherwise it is hidden only on touchscreen devices, so a device without touch keeps
            // its bars on screen.
            if (showRemote) {
                remoteButtonBar.show();
            } else if (show) {
                remoteButtonBar.show();
            } else if (hasTouchscreen) {
                remoteButtonBar.hide();
            }
        }

        // The local bar and the player bar are pinned either by a host's LOCAL always-visible bar
        // or by the guest's alwaysVisible setting. Example: a host with a LOCAL always-visible bar
        // and show false keeps both, while a non-pinned remote bar hides on a touch device.
        if (atLocal || session.usecase.getGuest().alwaysVisible) {
            localButtonBar.show();
            playerView.showBar();
        } else if (show) {
            // The auto-hide timeout is only re-armed on the show path.
            resetInactivityTimer();
            localButtonBar.show();
            playerView.showBar();
        } else if (hasTouchscreen) {
            localButtonBar.hide();
            playerView.hideBar();
        }

        // Video views re-lay themselves out after every bar change so they match the bars that are
        // now showing.
        onVisibilityRefresh();
    }

    /**
     * MyVideoProducerCameraView.CameraCallback callbacks
     */
    @Override
    public void onCameraPause() {
        // Each camera callback clears drawings and refreshes the buttons. Pausing locks the
        // current orientation, and stop, start and resume release it back to the sensor.
        resetCanvas();
        updateButtons();
        AndroidUtils.lockOrientation(this);
    }

    @Override
    public void onCameraStop() {
        resetCanvas();
        updateButtons();
        AndroidUtils.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onCameraStart() {
        resetCanvas();
        updateButtons();
        AndroidUtils.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onCameraResume() {
        resetCanvas();
        updateButtons();
        AndroidUtils.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }


    @Override
    public void onCameraSwitchResult(final VideoModule.CameraSource source, boolean accepted) {
        // A refused switch leaves the camera as it is; an accepted one is applied through the same
        // path used by the local toggle.
        if (!accepted) return;
        applyCameraSource(source);
    }

    @Override
    public void onDeviceAttached(Device device) {
        Log.d("CallActivity", "onDeviceAttached() called with: device = [" + device + "]");
        // A newly attached USB device may replace the built-in camera, so the USB camera check
        // runs again.
        CallUtils.checkUsbCamera(this, call, sessionState);
    }

    @Override
    public void onDevicePermissionGranted(Device device) {
        Log.d("CallActivity", "onDevicePermissionGranted() called with: device = [" + device + "]");
        // Device manager callbacks are marshalled onto the main handler before views are rebuilt.
        Universal.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        });
    }

    @Override
    public void onDevicePermissionDenied(Device device) {

    }

    @Override
    public void onDeviceDetached(Device device) {
        // The detach path uses the same main-thread post, so updateProducerViews can fall back to
        // another producer.
        Universal.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        });
    }

    @Override
    public void onSnapshotTaken(File file) {
        // A camera snapshot file is shared the same way as a picked picture, tagged IMAGE_SNAPSHOT
        // for saveMedia's origin choice.
        loadMedia(Uri.fromFile(file), ShareType.IMAGE_SNAPSHOT);
    }

    @Override
    public void onConsentResult(boolean accepted) {
        // The peer is told what the user chose in the location consent popup. Accepting continues
        // into the permission and settings checks in checkLocationSettings.
        if (accepted) {
            DataChannelAction.LOCATION_POPUP_ACCEPT.send(dataChannel);
            checkLocationSettings();
        } else {
            DataChannelAction.LOCATION_POPUP_DENY.send(dataChannel);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 101 is the request code used by checkLocationSettings. The grant is re-read from
            // LocationService instead of from grantResults, and the settings check restarts on
            // success.
            case 101:
                if (LocationService.hasLocationPermission(this)) {
                    DataChannelAction.LOCATION_SERVICES_ACCEPT.send(dataChannel);
                    checkLocationSettings();
                } else {
                    LOG.error("android.permission.ACCESS_FINE_LOCATION denied!");
                    DataChannelAction.LOCATION_SERVICES_DENY.send(dataChannel);
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onResult(boolean accepted) {
        // Accepting the screen share dialog opens the system overlay permission screen for this
        // package; the return arrives as request code 400.
        if (accepted) {
            startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())),
                    400);
        } else {
            DataChannelAction.SCREENCAST_DENY.send(dataChannel);
        }
    }

    @Override
    public void onHidden() {
        LOG.debug("onPropositionDialogDismissed()");
        // The proposition dialog locks orientation while it is visible, and the lock is released
        // when it is hidden.
        AndroidUtils.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onVisible() {
        LOG.debug("onPropositionDialogShown()");
        AndroidUtils.lockOrientation(this);
    }

    /**
     * Both bars derive their button states from the call object.
     */
    public void updateButtons() {
        localButtonBar.update(call);
        remoteButtonBar.update(call);
    }

    /**
     * Follows scenario, then current step, then CallStep delegate, and returns null at the first
     * missing link or when the step is not a CallStep.
     */
    private static CallContext findSessionFromScenario() {
        Scenario scenario = Universal.getScenarioManager().getCurrentScenario();
        if (scenario == null) {
            return null;
        }

        Step currentStep = scenario.getCurrentStep();
        if (currentStep == null) {
            return null;
        }

        if (!(currentStep instanceof CallStep)) {
            return null;
        }

        CallStep callStep = (CallStep) currentStep;
        return callStep.getDelegate();
    }

    private void initViews(Bundle savedInstanceState) {
        Window window = getWindow();
        // The screen is kept on for as long as the call window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.universal_activity_call);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        contentFrame = (FrameLayout) findViewById(android.R.id.content);
        screencastIcon = ((ImageView) findViewById(R.id.universal_call_status_screencasting));
        noMediaIcon = ((ImageView) findViewById(R.id.universal_call_status_no_media));
        videoPlayerBar = ((VideoPlayerBar) findViewById(R.id.universal_video_player_bar));
        // Nested ternary: a touch tablet gets 3, a tablet without touch gets 1, and a phone gets
        // 0, whatever the touchscreen state.
        int defaultOptions = AppInfo.isTablet() ? hasTouchscreen ? 3 : 1 : 0;
        inactivityTimer = new FullscreenHelper(this, defaultOptions, 0, this);
        SystemBarConfig contentInit = new SystemBarConfig(this, AppInfo.isTablet(), AppInfo.isTablet());
        // Boolean.TRUE.equals treats an unset on-screen-display setting as false instead of
        // failing on null unboxing.
        boolean debug = Boolean.TRUE.equals(Universal.getSettings().onScreenDisplay().get());
        consumerView = (MyVideoConsumerView) findViewById(R.id.universal_consumer_view);
        consumerView.configure(dataChannel, inactivityTimer, contentInit, session, videoPlayerBar, callModel);
        consumerView.setDebugEnabled(debug);
        consumerView.setFilterBitmap(true);

        thumbnailContainer = ((MyVideoConsumerThumbnailContainer) findViewById(R.id.universal_video_consumer_thumbnail_container));

        // The thumbnail strip is only configured for conference calls; in one-to-one calls
        // updateParticipantViews never touches it.
        if (call.isConference()) {
            thumbnailContainer.configure(inactivityTimer, contentInit, videoPlayerBar, session);
        }


        cameraView = (MyVideoProducerCameraView) findViewById(R.id.universal_video_producer_camera);
        cameraView.setOnCameraCallback(this);
        cameraView.setDebugEnabled(debug);

        uvcPreview = ((UvcPreview) findViewById(R.id.universal_video_producer_uvc));
        uvcPreview.setDebugEnabled(debug);

        playerView = ((MyVideoProducerPlayerView) findViewById(R.id.universal_video_producer_player));
        playerView.setOnPlayerCallback(this);
        playerView.setDebugEnabled(debug);
        // The player comes back from the attachment stored in sessionState, so a video shared
        // before recreation resumes in the new instance.
        playerView.restore(sessionState.attachment);
        playerView.setVideoPlayerBar(videoPlayerBar);
        videoPlayerBar.setCallback(this);

        producerWrapper = (MyVideoProducerWrapper) findViewById(R.id.universal_video_producer_wrapper);
        producerWrapper.bind(call, dataChannel, inactivityTimer, contentInit, session, videoPlayerBar);

        screenshareConsumerView = (MyScreenshareConsumerView) findViewById(R.id.universal_screenshare_consumer_view);
        screenshareConsumerView.configure(session);
        screenshareConsumerView.setDebugEnabled(debug);
        screenshareConsumerView.setFilterBitmap(true);

        screenshareImageView = (MyScreenshareProducerImageView) findViewById(R.id.universal_screenshare_producer_imageview);
        screenshareImageView.configure(session);
        screenshareImageView.setDebugEnabled(debug);
        // The image and progressive views restore their share from the session, which survives
        // recreation.
        screenshareImageView.restore(session);

        progressiveImageView = (ProgressivexImageView) findViewById(R.id.universal_progressivex_imageview);
        progressiveImageView.configure(session, call.getDcShareSink());
        progressiveImageView.restore(session);

        screenshareWebView = (MyScreenshareProducerWebView) findViewById(R.id.universal_screenshare_producer_webview);
        screenshareWebView.configure(session);
        screenshareWebView.setProgressBar(findViewById(R.id.universal_screenshare_producer_webview_progress));
        screenshareWebView.setDebugEnabled(debug);
        // The bundle is null on a first creation; after recreation it holds the state written in
        // onSaveInstanceState.
        screenshareWebView.restore(savedInstanceState);

        localButtonBar = ((CallButtonBar) findViewById(R.id.universal_call_local_bar));
        // Both bars are built from the same session and differ only in the boolean passed to
        // build.
        localButtonBar.build(session, false);
        localButtonBar.setOnCallButtonClickListener(this);

        remoteButtonBar = ((CallButtonBar) findViewById(R.id.universal_call_bar_remote));
        remoteButtonBar.build(session, true);
        remoteButtonBar.setOnCallButtonClickListener(this);

        // Hosts always see the remote bar; for others it keeps the visibility given in the layout.
        if(session.params.getRole()== CallContext.Role.HOST){
            remoteButtonBar.setVisibility(View.VISIBLE);
        }

        final LinearLayoutManager manager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom, next to the bars.
        manager.setStackFromEnd(true);

        messagesAdapter = new IncomingAdapter(session);
        messagesAdapter.setQuickActionListener(this);
        messagesAdapter.setOverlayClickListener(this);
        messagesAdapter.setOverlayLongClickListener(this);

        messagesView = (TouchThroughRecyclerView) findViewById(R.id.universal_overlay_messages);
        messagesView.setLayoutManager(manager);
        messagesView.setAdapter(messagesAdapter);
        messagesView.addItemDecoration(new CenteredItemDecoration());

        SwipeCallback.attach(messagesView, messagesAdapter);

        // The list gets the same padding the system bars take from the fitSystemWindows view, so
        // messages do not sit under them.
        ViewUtils.addPaddingTakenByFitSystemWindows(findViewById(R.id.universal_fitSystemWindows), messagesView);

        updateButtons();
        if (call.isConference()) {
            Participant self = call.getMedia().getLocalParticipant();
            if (call.getMediaSession().isRecorderMuted() != self.isMuted()) {
                call.getMediaSession().muteRecorder(!self.isMuted());
                self.mute(!self.isMuted());
            }
        }

        // The initial z-order of the main consumer, thumbnails and producer is set before the
        // first refreshAll.
        ThumbnailOrder.applyOrder(session, call, contentFrame, consumerView, thumbnailContainer,producerWrapper);
    }

    private void showProposition(Proposition proposition) {
        if (proposition == null) return;
        // Propositions that are no longer in CREATED are ignored, so one already answered is not
        // shown again.
        if (!proposition.is(Proposition.State.CREATED)) return;
        PropositionDialogFragment.show(getSupportFragmentManager(), proposition);
    }

    private void finishCall() {
        // API 21 and up removes the whole task, including its entry in recents. API 16 to 20
        // finishes every activity of the same affinity. Older versions just finish this one.
        if (Build.VERSION.SDK_INT >= 21) {
            finishAndRemoveTask();
        } else if (Build.VERSION.SDK_INT >= 16) {
            finishAffinity();
        } else {
            finish();
        }
    }

    private static void setIconVisible(ImageView imageView, int visibility) {
        // Nothing happens when the visibility already matches, so refreshAll can call this on
        // every refresh without restarting animations.
        if (imageView.getVisibility() != visibility) {
            Drawable drawable = imageView.getDrawable();
            Animatable animatable = drawable instanceof Animatable ? (Animatable) drawable : null;
            if (visibility == View.VISIBLE) {
                // Showing fades the icon in from transparent after a 500 ms delay and starts an
                // animatable drawable if it is not already running.
                imageView.setAlpha(0.0f);
                imageView.setVisibility(View.VISIBLE);
                imageView.animate()
                        .alpha(1.0f)
                        .setStartDelay(500L)
                        .start();
                if (animatable != null && !animatable.isRunning()) {
                    animatable.start();
                }
            } else {
                // Hiding is immediate, with no fade, and stops the drawable's animation.
                imageView.setVisibility(View.GONE);
                if (animatable != null && animatable.isRunning()) {
                    animatable.stop();
                }
            }
        }
    }

    /**
     * Returns true when the caller must stop because the activity is finishing or restarting. A
     * bad current call or scenario finishes the screen. A sound current call with a stale stored
     * reference recreates it, or, without background permission, finishes and relaunches it.
     */
    private boolean handleStaleCall() {
        // Check for current, then for call instance
        Call current = Rtcc.instance().call().getCall();
        if (isCallInvalid(current)) {
            LOG.warn("CallActivity started while no active call, finish()");
            finishCall();
            return true;
        }

        if (isCallInvalid(call)) {
            LOG.warn("CallActivity started with stalled call reference, recreate()");
            if (AppInfo.isBackgroundAllowed()) {
                recreate();
            } else {
                finishCall();
                launch(this);
            }
            return true;
        }

        return false;
    }

    /**
     * Treats the call as invalid when there is no scenario, no step, a step that is not a
     * CallStep, or a null delegate. It does the same when the SDK is DISCONNECTING or IDLE, or
     * when the call is null or ENDED.
     */
    private static boolean isCallInvalid(Call call) {
        Step currentStep;
        Scenario scenario = Universal.getScenarioManager().getCurrentScenario();
        if (scenario == null) {
            return true;
        }

        currentStep = scenario.getCurrentStep();
        if (currentStep == null) {
            return true;
        }

        if (!(currentStep instanceof CallStep)) {
            return true;
        }

        CallStep callStep = (CallStep) currentStep;
        CallContext callContext = callStep.getDelegate();
        if (callContext == null) {
            return true;
        }

        Rtcc.Status status = Rtcc.instance().status();
        return status == Rtcc.Status.DISCONNECTING || status == Rtcc.Status.IDLE || call == null || call.getStatus() == Call.CallStatus.ENDED;
    }

    private void refreshBars() {
        // The bars are woken before the rebuild.
        resetInactivityTimer();
        refreshAll();
    }

    private static Step currentStep() {
        return Universal.getScenarioManager().getCurrentStep();
    }

    /**
     * Overlay window handling and video view display
     */
    private void refreshAll() {

        // While the activity goes down, the views have been or are being released from the call,
        // and a rebuild here would attach them again.
        if (lifecycleState == LifecycleState.DESCENDING) {
            return;
        }

        // Order matters: z-order first, then the progressive view, local producers and participant
        // consumers, then the screenshare consumer and producer, and finally buttons and status
        // icons, which read the state set by the earlier steps.
        ThumbnailOrder.applyOrder(session, call, contentFrame, consumerView, thumbnailContainer,producerWrapper);
        updateFloorView();
        updateProducerViews();
        updateParticipantViews();
        updateScreenshareVisibility();
        updateScreenshareViews();
        updateButtons();
        updateCallButtonIcons();
    }

    /**
     * Remote view
     */
    private void updateParticipantViews() {
        // Binds remote video to the main consumer view and the thumbnail strip.
        ParticipantManager participantManager = call.getMedia();

        boolean conference = call.isConference();
        boolean videoReceived = call.getVideo().isReceiving();
        Participant[] participants = participantManager.getParticipantList();
        int remoteCount = participants.length;
        boolean selfFocused = CallUtils.isSelfFocused(session, call);
        // The main view takes one remote participant unless the local user holds focus. Example: 3
        // remote participants without self focus gives count 2 thumbnails, 1 remote gives 0, and
        // with self focus all 3 go to thumbnails.
        int count = selfFocused ? remoteCount : remoteCount - 1;
        // In a conference the main view needs received video, no self focus and at least one
        // participant; in a one-to-one call received video is enough.
        boolean showConsumerView = videoReceived && (conference && !selfFocused && remoteCount > 0 || !conference);
        consumerView.setVisibility(showConsumerView ? View.VISIBLE : View.GONE);

        if (showConsumerView) {
            if (conference) {
                if (participants.length > 0) {
                    // The first participant in the list gets the main consumer view.
                    participants[0].setVideoConsumer(consumerView);
                }
            } else {
                Participant participant = call.getParticipant();
                if (participant != null) {
                    participant.setVideoConsumer(consumerView);
                }
            }
        }

        consumerView.updatePosition();
        if (conference) {
            // Thumbnails show only when there is at least one beyond the main view and video is
            // still being received.
            boolean showThumbnailContainer = count > 0 && call.getVideo().isReceiving();
            thumbnailContainer.setVisibility(showThumbnailContainer ? View.VISIBLE : View.GONE);
            thumbnailContainer.updateParticipants(participants, selfFocused);
            thumbnailContainer.ensureLayout();
        }
    }

    private void releaseOverlays() {
        if (messagesAdapter != null) {
            // Auto-dismiss timers for overlay messages are cancelled before the views are
            // detached.
            messagesAdapter.cancelAutoDismiss();
        }
        releaseViews();
    }

    /**
     * Detach this activity's views from the call
     */
    private void releaseViews() {
        if (call == null) return;
        ScreenshareModule screenshareModule = call.getScreenshare();
        FrameConsumer consumer = screenshareModule.getConsumer();
        if (consumer instanceof View) {
            View view = ((View) consumer);
            if (AndroidUtils.isViewInActivity(view, this)) {
                screenshareModule.releaseConsumer();
            }
        }

        ScreenshareProducer producer = screenshareModule.getProducer();
        if (producer instanceof View) {
            View view = ((View) producer);
            if (AndroidUtils.isViewInActivity(view, this)) {
                screenshareModule.releaseProducer();
            }
        }

        // Conference participants each have their own consumer; a one-to-one call has a single
        // participant to release.
        if (call.isConference()) {
            ParticipantManager participantManager = call.getMedia();
            Participant[] remoteParticipants = participantManager.getParticipantList();
            for (Participant participant : remoteParticipants) {
                releaseParticipant(participant);
            }
        } else {
            releaseParticipant(call.getParticipant());
        }

        VideoModule videoModule = call.getVideo();
        VideoProducer videoProducer = videoModule.getProducer();
        if (videoProducer instanceof View) {
            if (AndroidUtils.isViewInActivity(((View) videoProducer), this)) {
                videoModule.releaseProducer();
            }
        }
    }

    private void releaseParticipant(Participant participant) {
        // A null participant, which a one-to-one call can pass in, is ignored.
        if (participant == null) return;
        VideoSink sink = participant.getVideoConsumer();
        if (sink instanceof View) {
            if (AndroidUtils.isViewInActivity(((View) sink), this)) {
                participant.releaseVideoConsumer();
            }
        }
    }

    private void updateFloorView() {
        // The progressive image view is shown exactly while a progressive picture runs.
        boolean showProgressiveImage = ProgressivexImageView.isRunning();
        progressiveImageView.setVisibility(showProgressiveImage
                ? View.VISIBLE
                : View.GONE);
    }

    private void updateScreenshareVisibility() {
        ScreenshareModule module = call.getScreenshare();
        boolean hasConsumerFrame = module.isReceiving();
        screenshareConsumerView.setVisibility(hasConsumerFrame ? View.VISIBLE : View.GONE);
        // The consumer is set again on every refresh while a screenshare is being received, so the
        // module keeps using this instance's view.
        if (hasConsumerFrame) {
            call.getScreenshare().setConsumer(screenshareConsumerView);
        }
    }

    /**
     * Chooses the screenshare producer view from the share type in sessionState: the web view for
     * web types and the image view for image types, each shown only while the module is sending.
     */
    private void updateScreenshareViews() {

        ScreenshareModule screenshareModule = call.getScreenshare();
        boolean hasProducerFrame = screenshareModule.isSending();
        ShareType shareType = sessionState.uiOptions;
        boolean isWebShared = ShareType.isWeb(shareType);
        boolean isImageShared = ShareType.isImageType(shareType);
        boolean isScreenShared = ShareType.isScreen(shareType);
        screenshareWebView.setVisibility(hasProducerFrame && isWebShared ? View.VISIBLE : View.GONE);
        if (isWebShared && hasProducerFrame) {
            screenshareModule.setProducer(screenshareWebView);
        }

        screenshareImageView.setVisibility(hasProducerFrame && isImageShared ? View.VISIBLE : View.GONE);
        if (isImageShared && hasProducerFrame) {
            screenshareModule.setProducer(screenshareImageView);
        }

        if (isScreenShared && hasProducerFrame) {
            boolean isScreencast = screenshareModule.getProducer() instanceof ScreencastManager;
        }

    }

    /**
     * Producer view update
     */
    private void updateProducerViews() {

        // Chooses at most one local video producer. A video attachment wins, then a USB camera
        // when sessionState.enabled is set, and otherwise the built-in camera. Example: a USB
        // device without permission and enabled set shows neither the camera nor the UVC view.
        boolean isPaused = sessionState.paused;
        VideoModule videoModule = call.getVideo();
        boolean share = videoModule.isSending();
        boolean shouldShowProducor = share && !isPaused;

        CallOptions.Attachment attachment = sessionState.attachment;
        Uri attachedVideoUri = attachment != null ? attachment.uri : null;
        Device usbDevice = DeviceManager.instance(this).getDevice();

        boolean showCamera = false;
        boolean showUvcFallback = false;
        boolean showPlayer = false;


        if (attachedVideoUri != null) {
            showPlayer = true;
        } else if (usbDevice != null && sessionState.enabled) {
            showUvcFallback = usbDevice.hasPermission();
        } else {
            showCamera = true;
        }

        if (!shouldShowProducor) {
            // Not sending, or paused, releases the current producer before every producer view is
            // hidden below.
            videoModule.releaseProducer();
        }

        cameraView.setVisibility(shouldShowProducor && showCamera ? View.VISIBLE : View.GONE);
        if (showCamera && shouldShowProducor) {
            producerWrapper.setActiveProducer(cameraView);
            videoModule.setProducer(cameraView);
        }

        uvcPreview.setVisibility(shouldShowProducor && showUvcFallback ? View.VISIBLE : View.GONE);
        if (showUvcFallback && shouldShowProducor) {
            // The UVC producer belongs to the current CallStep. The preview view only restores
            // from it, so the producer outlives this activity.
            Step currentStep = currentStep();
            if (currentStep instanceof CallStep) {
                CallStep callStep = ((CallStep) currentStep);
                UvcProducer producer = callStep.getCallView();
                if (producer != null) {
                    uvcPreview.restore(producer);
                    producer.setCallback(this);
                }

                producerWrapper.setActiveProducer(producer);
                videoModule.setProducer(producer);
                uvcPreview.trigger();
            }
        }

        playerView.setVisibility(shouldShowProducor && showPlayer ? View.VISIBLE : View.GONE);
        if (showPlayer && shouldShowProducor) {
            producerWrapper.setActiveProducer(playerView);
            videoModule.setProducer(playerView);
        }

        // The wrapper follows the same sending and not-paused condition, then lays out whichever
        // producer became active.
        producerWrapper.setVisibility(shouldShowProducor ? View.VISIBLE : View.GONE);
        producerWrapper.applyLayout();
    }

    private MyVideoProducerCameraView currentCameraView() {
        // Returns null unless the built-in camera view is the current video producer.
        VideoProducer videoProducer = call.getVideo().getProducer();
        if (!(videoProducer instanceof MyVideoProducerCameraView)) {
            return null;
        }

        return ((MyVideoProducerCameraView) videoProducer);
    }

    private void updateCallButtonIcons() {
        boolean active = call.getStatus() == Call.CallStatus.ACTIVE;
        VideoModule videoModule = call.getVideo();
        ScreenshareModule screenshareModule = call.getScreenshare();
        // The screencast icon uses the same conditions as the screencast branch of
        // isScreenshareActive.
        boolean showScreencastIcon = active && !videoModule.isSending() && !videoModule.isReceiving() && !screenshareModule.isReceiving() && screenshareModule.isSending() && screenshareModule.getProducer() instanceof ScreencastManager && session.display.uiOptions == ShareType.SCREEN;
        // The no-media icon appears when an active call has nothing flowing in any direction,
        // including no progressive picture.
        boolean showNoMediaIcon = active && !videoModule.isSending() && !videoModule.isReceiving() && !screenshareModule.isReceiving() && !screenshareModule.isSending() && !ProgressivexImageView.isRunning();
        setIconVisible(screencastIcon, showScreencastIcon ? View.VISIBLE : View.GONE);
        setIconVisible(noMediaIcon, !showNoMediaIcon ? View.GONE : View.VISIBLE);
    }

    private void updateZoomIfEnabled() {
        // Zoom is only refreshed on the consumer view while video is being received.
        if (call.getVideo().isReceiving()) {
            consumerView.updateCameraZoom();
        }
    }

    private void resetInactivityTimer() {
        if (inactivityTimer == null) return;
        // The bars are shown at once. They are set to hide after the timeout from resources,
        // except while isScreenshareActive holds, when they stay up until the next tap.
        inactivityTimer.show();
        if (!isScreenshareActive(call, session)) {
            int timeout = getResources().getInteger(R.integer.universal_call_button_bar_timeout_millis);
            inactivityTimer.hideAfter(timeout);
        }
    }

    private void onVisibilityRefresh() {
        // Recomputes the layout of the main consumer, the thumbnails and the producer thumbnail
        // after the bars change.
        consumerView.onVisibilityChange();
        thumbnailContainer.refreshLayout();
        producerWrapper.updateThumbnail();
    }

    /**
     * Dispatches actions from the peer. Requests change local media, often with an acknowledgement
     * sent back. Acknowledgements from the peer mostly clear drawings or do nothing. Cases that
     * return skip the final updateButtons.
     */
    public void handleAction(DataChannelAction action, final String payload) {

        switch (action) {
            case START_MUTE:
                // When the recorder is already muted the peer just gets STARTED_MUTE; otherwise
                // the recorder and, in a conference, the local participant are muted.
                if (!call.getMediaSession().isRecorderMuted()) {
                    call.getMediaSession().muteRecorder(true);
                    if (call.isConference()) {
                        call.getMedia().getLocalParticipant().mute(true);
                    }

                } else {
                    DataChannelAction.STARTED_MUTE.send(dataChannel);
                }
                break;
            case STOP_MUTE:
                // An attendee unmutes only after a confirmation dialog, and only when the JSON
                // payload's pid equals the local participant id or "*". Example: {"pid":"12"} with
                // local id 12 prompts the dialog. A missing or malformed payload leaves pid empty,
                // and nothing is prompted.
                if (session.params.getRole()==CallContext.Role.ATTENDEE){
                    if (call.getMediaSession().isRecorderMuted()) {
                        String pid="";
                        if(payload!=null){
                            try {
                                JSONObject json=new JSONObject(payload);
                                pid=json.getString("pid");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        final Participant localParticipant = call.getMedia().getLocalParticipant();
                        if(pid.equals(""+localParticipant.getId())||pid.equals("*")){
                            ActivateDialogFragment.show(getSupportFragmentManager(),2, new ActivateDialogFragment.ActivateDialogListener() {
                                @Override
                                public void onAccept() {
                                    call.getMediaSession().muteRecorder(false);
                                    localParticipant.mute(false);
                                }
                                @Override
                                public void onDeny() {

                                }
                            });
                        }
                    }
                }else if(session.params.getRole()!=CallContext.Role.ATTENDEE && TextUtils.isEmpty(payload)) {
                    if (call.getMediaSession().isRecorderMuted()) {
                        ActivateDialogFragment.show(getSupportFragmentManager(),2, new ActivateDialogFragment.ActivateDialogListener() {
                            @Override
                            public void onAccept() {
                                call.getMediaSession().muteRecorder(false);
                                if (call.isConference()) {
                                    call.getMedia().getLocalParticipant().mute(false);
                                }

                            }

                            @Override
                            public void onDeny() {

                            }
                        });
                    } else {
                        DataChannelAction.STOPPED_MUTE.send(dataChannel);
                    }
                }

                break;
            case STARTED_MUTE:
                break;
            case STOPPED_MUTE:
                break;
            case ERASE:
                // With globally set to false the drawings clear locally and no ERASE is sent back.
                // Sending it would bounce the erase between peers, since each ERASE received here
                // comes back to this case.
                eraseShare(false);
                return;
            case START_HOLD:
                setHoldState(true);
                break;
            case STARTED_HOLD:
                // Hold acknowledgements from the peer clear drawings, because the picture they
                // refer to has changed.
                clearDrawings();
                break;
            case STOP_HOLD:
                setHoldState(false);
                break;
            case STOPPED_HOLD:
                clearDrawings();
                break;
            case START_LIGHT:
                setFlash(true);
                break;
            case STOP_LIGHT:
                setFlash(false);
                break;
            case START_SHARE:
                startWebShare(payload);
                break;
            case STOP_SHARE:
                stopWebShare();
                break;
            case START_CAMERA:
                setCameraEnabled(true);
                break;
            case STOP_CAMERA:
                setCameraEnabled(false);
                break;
            case SELECT_PHOTO:
                pickCameraPicture();
                break;
            case START_PICTURE:
                startPictureSelection();
                break;
            case STOP_PICTURE:
                stopPictureShare();
                break;
            case SELECT_PICTURE:
                pickGalleryPicture();
                break;
            case SELECT_VIDEO:
                pickGalleryVideo();
                break;
            case POINTER:
            case DRAW:
            case DROP:
            case POINTER2:
            case DRAW2:
            case DROP2:
                // Pointer, draw and drop payloads go through routeAnnotation, which drops any
                // payload under 8 characters.
                routeAnnotation(action, payload);
                return;
            case ZOOM_CAMERA:
                applyZoomPercent(payload);
                break;
            case ZOOMED_CAMERA:
                updateZoomIfEnabled();
                break;
            case SET_CAMERA_FRONT:
                setCameraSource(VideoModule.CameraSource.FRONT);
                break;
            case SET_CAMERA_REAR:
                setCameraSource(VideoModule.CameraSource.BACK);
                break;
            case START_LOCATION:
                // The pending flag is cleared and the dialog shown at once, so onResume does not
                // show it a second time.
                sessionState.recording = false;
                LocationRequestDialog.show(getSupportFragmentManager());
                break;
            case START_SNAPSHOT:
                // A snapshot start request is only acknowledged here; the capture itself is
                // triggered by a later SNAPSHOT action.
                DataChannelAction.STARTED_SNAPSHOT.send(dataChannel);
                break;
            case SNAPSHOT:
                requestSnapshot();
                break;
            case STOP_SNAPSHOT:
                stopPictureShare();
                break;
            case START_SCREENCAST:
                startScreencast();
                break;
            case STOP_SCREENCAST:
                stopScreencast();
                break;
            case START_COLLIMATOR:
                // The collimator changes capability presets before it toggles the local mirror.
                CapabilityManager.getInstance().presetAudio();
                setCollimator(true);
                break;
            case OCR:
                requestOcr(payload);
                break;
            case STOP_COLLIMATOR:
                CapabilityManager.getInstance().presetAddSync();
                setCollimator(false);
                break;
            case FOCUS:
                requestCameraFocus();
                break;
            case STARTED_CAMERA:
                break;
            case STOPPED_CAMERA:
                break;
            case LOCATION_SERVICES_ACCEPT:
                break;
            case LOCATION_SERVICES_DENY:
                break;
            case SELECTED_PHOTO:
                break;
            case CANCELLED_PHOTO:
                break;
            case SELECTED_PICTURE:
                break;
            case CANCELLED_PICTURE:
                break;
            case SELECTED_VIDEO:
                break;
            case CANCELLED_VIDEO:
                break;
            case USB_CAMERA_ENABLE:
                // Toggling the USB camera rebuilds the producers, and enabling it also runs the
                // USB camera check.
                refreshAll();
                CallUtils.checkUsbCamera(this, call, sessionState);
                break;
            case USB_CAMERA_DISABLE:
                refreshAll();
                break;
            case AR_START:
                Universal.getArManager().startActivity(this);
                break;
            case UHD_SAVE:
                saveHighResPicture();
                break;
            case UHD_SAVED:
                break;
            case UHD_FAILED:
                break;
            case UHD_ASSIGN:
                assignUhdMetadata(payload);
                break;
            case UHD_ASSIGNED:
                break;
            case UHD_DELETE:
                deleteUhdMedia(payload);
                break;
            case LIVE_QR_START:
                startLiveQr();
                break;
            case LIVE_QR_STOP:
                stopLiveQr();
                break;
            case SEEK_PLAYER:
                seekPlayer(payload);
                return;
            case RESUME_PLAYER:
                resumePlayer();
                break;
            case RESUMED_PLAYER:
                clearDrawings();
                break;
            case PAUSE_PLAYER:
                pausePlayer();
                break;
            case PAUSED_PLAYER:
                clearDrawings();
                break;
            case STOP_PLAYER:
                stopPlayer();
                break;
            case VIDEO_ANNOTATION:
                handleAnnotation(action, payload);
                return;
            case SWITCH_REQUEST:
                // Only an attendee whose user uid matches the uid parsed from the payload is asked
                // to switch. Accepting or denying goes to SwitchManager, and every path of this
                // case returns without updateButtons.
                if(call.getRtcc().user()!=null && session.params.getRole()==CallContext.Role.ATTENDEE && call.getRtcc().user().getUid().equals(SwitchManager.parseUid(payload))){
                    ActivateDialogFragment.show(getSupportFragmentManager(),3, new ActivateDialogFragment.ActivateDialogListener() {
                        @Override
                        public void onAccept() {
                            SwitchManager.getInstance().acceptSwitch(call.getRtcc().user().getUid(),payload);
                        }

                        @Override
                        public void onDeny() {
                            SwitchManager.getInstance().cancelSwitch(payload);
                        }
                    });
                    return;
                }
            return;

            case SWITCH_CANCEL:
                // A cancel only clears the stored request when it refers to the request that is
                // currently active.
                if (SwitchManager.getInstance().isActiveRequest(payload)) {
                    SwitchManager.getInstance().clearRequest();
                }
                return;

            case SWITCH_ACK:

                // An acknowledgement turns a guest into an attendee with live hover and pointer
                // off. An attendee holding the matching active request becomes a guest with them
                // on. Both then re-apply the usecase configuration for the new role.
                if (session.params.getRole() == CallContext.Role.GUEST) {
                    session.params.setRole(CallContext.Role.ATTENDEE);
                    producerWrapper.setAllowLiveHoverAndPointer(false);
                    Scenario.enabled=true;
                    applyUsecaseState();
                } else if (session.params.getRole() == CallContext.Role.ATTENDEE) {
                        if(SwitchManager.getInstance().isActiveRequest(payload)) {
                            SwitchManager.getInstance().clearRequest();
                            session.params.setRole(CallContext.Role.GUEST);
                            producerWrapper.setAllowLiveHoverAndPointer(true);
                            Scenario.enabled=false;
                            applyUsecaseState();
                    }
                }
                return;
            default:
                break;
        }

        updateButtons();
    }

    /**
     * Applies the usecase configuration of the participant's current role: the progressive image
     * stops, mute is set on both the recorder and the participant, the local bar is rebuilt, and
     * the camera is started or stopped.
     */
    private void applyUsecaseState(){
        Usecase.ParticipantConfig ucConfig = session.usecase.getParticipant(session.params);
        if (ProgressivexImageView.isRunning()) {
            progressiveImageView.stop();
        }


        Participant self = call.getMedia().getLocalParticipant();
        call.getMediaSession().muteRecorder(ucConfig.muted);
        self.mute(ucConfig.muted);
        localButtonBar.build(session, false);

        final VideoModule video = call.getVideo();

        if (ucConfig.camera) {
            video.start();
            // Only FRONT maps to the front camera; any other capture setting selects the back
            // camera.
            final VideoModule.CameraSource cameraSource = ucConfig.videoCapture == Usecase.VideoCapture.FRONT?VideoModule.CameraSource.FRONT:VideoModule.CameraSource.BACK;

            Handler handler = new Handler(Looper.getMainLooper());
            // The side is applied 500 ms after start, and only if the built-in camera view has
            // become the producer by then; otherwise the side is left as is.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VideoProducer videoProducer = video.getProducer();
                    if (!(videoProducer instanceof MyVideoProducerCameraView)) {
                        return;
                    }
                    MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) videoProducer;
                    cameraView.setSource(cameraSource);
                    refreshAll();
                }
            },500);
        } else {
            video.stop();
        }
        refreshAll();
    }

    /**
     * Takes a high-resolution picture from the local camera and saves it for later assignment by
     * the peer. It needs a save-picture configuration and a room name, and it only proceeds when
     * the built-in camera is the shown local producer.
     */
    private void saveHighResPicture() {

        final Usecase.SavePicture savePicture = session.usecase.getSavePicture();
        if (savePicture == null) {
            LOG.warn("Unable to saveMedia(): [savePicture] is null");
            return;
        }
        // One id covers all UHD captures until assignUhdMetadata starts a new one.
        if(sessionId==null){
            sessionId = UUID.randomUUID().toString();
        }
        final String caseReportId = session.getRoomName();
        if (TextUtils.isEmpty(caseReportId)) {
            LOG.warn("Unable to saveMedia(): [caseReportId] is null");
            return;
        }
        final Usecase usecase = session.usecase;
        // The guest fallback value is passed to the camera's picture call as its index.
        int index=usecase.getGuest().fallback;
        VideoModule video = call.getVideo();
        VideoProducer videoProducer = video.getProducer();
        boolean isCamera = videoProducer instanceof MyVideoProducerCameraView;
        VideoModule.CameraSource source = isCamera ? ((MyVideoProducerCameraView) videoProducer).getSource() : null;
        boolean isPlayer = videoProducer instanceof MyVideoProducerPlayerView;
        boolean useAttachmentLocation = isPlayer || (source != null && source.isBack());
        // The local producer counts as shown when video is sent and either nothing is received or
        // the producer is the player or the back camera. Example: sending back camera while
        // receiving gives true, sending front camera while receiving gives false, and nothing is
        // captured.
        boolean showVideoView = video.isSending() && (!video.isReceiving() || useAttachmentLocation);

        final Context appContext = getApplicationContext();
        // The API interceptor setting is switched on before capture, whatever the outcome of the
        // capture.
        Universal.getSettings().apiInterceptor().set(Boolean.TRUE);

        if (showVideoView) {
            if (isCamera) {
                MyVideoProducerCameraView cameraView = (MyVideoProducerCameraView) videoProducer;
                cameraView.picture(index, new FrameSink() {

                    @Override
                    public void release() {
                        LOG.error("Unable to take uhd");
                        // A capture failure is reported to the peer as UHD_FAILED with its own
                        // error code payload.
                        DataChannelAction.UHD_FAILED.send("{\"error\":\"003\"}");
                    }

                    @Override
                    public void deliver(final Bitmap bitmap, final Bitmap thumb, String fileName) {
                        Location location = session.display.location;
                        // A missing session location is saved as latitude and longitude 0.
                        double latitude = location != null ? location.getLatitude() : 0;
                        double longitude = location != null ? location.getLongitude() : 0;
                        final Metadata metadata = Metadata.createNamed(call,fileName, session, caseReportId, Metadata.Origin.UHD, usecase, savePicture, session.params.getEnvironment().name().toLowerCase(),sessionId,latitude, longitude);
                        new SaveMediaTask(appContext, bitmap, metadata, new SaveMediaTask.SaveCallback() {
                            @Override
                            public void onSaved(MediaFilePair media) {
                                if (media == null) {
                                    LOG.error("Unable to save uhd");
                                    DataChannelAction.UHD_FAILED.send("{\"error\":\"001\"}");
                                } else {
                                    // Only successful saves are cached, under the metadata
                                    // filename, which is also the id sent back as
                                    // {"id":"<filename>"}.
                                    metadataCache.put(metadata.getFilename(),metadata);
                                    DataChannelAction.UHD_SAVED.send("{\"id\":\"" + metadata.getFilename() + "\"}");

                                    // The full bitmap is freed once the save task has finished
                                    // with it; the separate thumbnail is still used for the toast.
                                    bitmap.recycle();
                                    final View layout = getLayoutInflater().inflate(R.layout.universal_toast_picture_saved,
                                            (ViewGroup) findViewById(R.id.container));

                                    ImageView image = (ImageView) layout.findViewById(R.id.image);
                                    image.setImageBitmap(thumb);

                                    // The uploader service is started after each successful save.
                                    UploaderService.launch(appContext);
                                    // Toast done, show it!
                                    Toast toast = new Toast(getApplicationContext());
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.setDuration(Toast.LENGTH_SHORT);
                                    toast.setView(layout);
                                    toast.show();
                                }
                            }
                        }).execute();
                    }
                });
            } else {
                LOG.warn("Unsupported Video producer for saveHighResPicture: " + videoProducer);
            }
        }
    }

    private void assignUhdMetadata(String payload) {

        // A fresh id is created before the payload is parsed, so the next UHD capture starts a new
        // group even when the payload turns out invalid.
        sessionId = UUID.randomUUID().toString();

        final Context appContext = getApplicationContext();
        List<Metadata> metadataList= new ArrayList<>();
        try {
            // The payload is a JSON array of media references. Each id is looked up in the cache,
            // unknown ids are skipped, and matches get the group id and number before the batch
            // save.
            JSONArray jsonArray = new JSONArray(payload);
            for (int i = 0; i < jsonArray.length(); i++) {
                MediaRef mediaRef = new MediaRef(jsonArray.getJSONObject(i));
                Metadata metadata=metadataCache.get(mediaRef.getId());
                if(metadata!=null) {
                     metadata.setCloudGroup(
                             mediaRef.getGroupId());
                    metadata.setNumber(
                            mediaRef.getNumber());
                    metadataList.add(metadata);
                }
            }

            new MetadataListTask(appContext,metadataList, new MetadataListTask.ListCallback() {
                @Override
                public void onListReady(List<Metadata> metadataList) {
                    // The reply is a JSON array of describe() strings in saved order. Example: two
                    // matches give [a,b], and no match gives []. Malformed input is only printed,
                    // and no reply is sent.
                    StringBuilder sb=new StringBuilder();
                    sb.append("[");
                    for (int i =0 ;i<metadataList.size();i++){
                        sb.append(new MediaRef(metadataList.get(i)).describe());
                        if(i!=metadataList.size()-1){
                            sb.append(",");
                        }
                    }
                    sb.append("]");

                    DataChannelAction.UHD_ASSIGNED.send(sb.toString());


                }
            }).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes a JSON array of string ids, hands it to PairFilterTask, and replies UHD_DELETED with
     * the list the task returns, each entry quoted, for example ["x","y"].
     */
    private void deleteUhdMedia(String payload) {
        try {
            JSONArray jsonArray = new JSONArray(payload);
            List<String> mediaRefs=new ArrayList<>();
            for(int i=0;i<jsonArray.length();i++){
                mediaRefs.add(jsonArray.getString(i));
            }

            final Context appContext = getApplicationContext();

            new PairFilterTask(appContext,mediaRefs, new PairFilterTask.ResultCallback() {
                @Override
                public void onResult(List<String> list) {
                    StringBuilder sb=new StringBuilder();
                    sb.append("[");
                    for (int i =0 ;i<list.size();i++){

                        sb.append("\"");
                        sb.append(list.get(i));
                        sb.append("\"");
                        if(i!=list.size()-1){
                            sb.append(",");
                        }
                    }
                    sb.append("]");

                    DataChannelAction.UHD_DELETED.send(sb.toString());
                }
            }).execute();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drawings
     */

    private String readToken(String payload, int start) {
        // Returns the text from start up to the next character in the delimiter set. Example:
        // payload "A12D…" with start 1 gives "12". When the text at start begins with a delimiter,
        // next throws, and handleAnnotation's catch absorbs it.
        Scanner scanner = new Scanner(payload.substring(start)).useDelimiter("[NDTPSRCL]");
        String token = scanner.next();
        scanner.close();
        return token;
    }

    /**
     * Parses an annotation payload as one leading character, a pointer id, then a run of commands,
     * each a letter from the set followed by data that its parser consumes. A letter outside the
     * set stops without drawing anything, and any parse exception, including an empty or null
     * payload, is caught and printed.
     */
    private void handleAnnotation(DataChannelAction action, String payload) {
        try {
            // Reading the first character makes an empty payload throw at once, inside the try.
            payload.charAt(0);
            String pointerId = readToken(payload, 1);
            List<CommandParser> commands = new ArrayList<>();
            // Parsing resumes right after the leading character and the pointer id.
            int index = pointerId.length() + 1;
            while (index < payload.length()) {
                int type = "NDTPSRCL".indexOf(payload.charAt(index));
                if (type < 0) {
                    return;
                }
                index++;
                CommandParser command = CommandParserFactory.create("NDTPSRCL".charAt(type));
                // parse returns how many characters it consumed, and that count moves the index on
                // to the next command letter.
                index += command.parse(payload, index);
                commands.add(command);
            }

            // The commands go to the first target that applies: a running progressive image, a
            // started consumer view, a sending screencast, a started web view, and otherwise the
            // local producer wrapper.
            ScreenshareModule screenshareModule = call.getScreenshare();
            if (ProgressivexImageView.isRunning()) {
                progressiveImageView.onPointerEvent(toPointerId(pointerId), commands);
            } else if (consumerView.isStarted()) {
                consumerView.onPointerEvent(toPointerId(pointerId), commands);
            } else if (screenshareModule.isSending() && screenshareModule.getProducer() instanceof ScreencastManager) {
                ((ScreencastManager) screenshareModule.getProducer()).drawActions(toPointerId(pointerId), commands);
            } else if (screenshareWebView.isStarted()) {
                screenshareWebView.onPointerEvent(toPointerId(pointerId), commands);
            } else {
                producerWrapper.applyPointerEvents(toPointerId(pointerId), commands);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int toPointerId(String value) {
        // "*" maps to -1; any other id must be a decimal integer, or parseInt throws into
        // handleAnnotation's catch.
        return value.equals("*") ? -1 : Integer.parseInt(value);
    }

    private void routeAnnotation(DataChannelAction action, String payload) {
        // Payloads shorter than 8 characters are dropped before routing.
        if (payload == null || payload.length() < 8) return;

        if (call.isConference()) {
            routePointer(action, payload);
        } else {
            handlePointer(action, payload);
        }
    }

    /**
     * Conference routing. Characters 9–10 give the first participant id in hex when the payload
     * has at least 11 characters, and 12–13 give the second when it has at least 14. Example: "0A"
     * and "03" there give pid1 10 and pid2 3.
     */
    private void routePointer(DataChannelAction action, String payload) {
        boolean hasTarget = false;
        boolean hasSecondTarget = false;

        int length = payload.length();
        int pid1 = 0, pid2 = 0;
        if (length >= 11) {
            String pid = payload.substring(9, 11);
            hasTarget = true;
            pid1 = Integer.valueOf(pid, 16);
            if (length >= 14) {
                String dom_pid = payload.substring(12, 14);
                pid2 = Integer.valueOf(dom_pid, 16);
                hasSecondTarget = true;
            }
        }

        // Without a target id the action applies to the local producer.
        if (!hasTarget) {
            producerWrapper.handleRemoteAction(action, payload, true);
            return;
        }

        ParticipantManager participantManager = call.getMedia();
        Participant self = participantManager.getLocalParticipant();
        Participant target1 = participantManager.getParticipant(pid1);
        // The first target is marked active whenever it exists, whichever view the drawing ends up
        // on.
        if (target1 != null) target1.notifyActivity();
        // A second id equal to the local participant's id draws locally. Any other second id draws
        // on that participant's consumer view, but only when that view is a MyVideoConsumerView.
        if (hasSecondTarget) {
            if (pid2 == self.getId()) {
                // forward to self
                producerWrapper.handleRemoteAction(action, payload, true);
            } else {
                // forward to the target
                Participant target2 = participantManager.getParticipant(pid2);
                VideoSink sink = target2 != null ? target2.getVideoConsumer() : null;
                if (sink instanceof MyVideoConsumerView) {

                    ((MyVideoConsumerView) sink).onPointerEvent(action, payload, true);
                }
            }
        } else {
            // Without a second id, non-attendees draw locally, while attendees draw on the floor
            // holder's consumer view.
            if (session.params.getRole() != CallContext.Role.ATTENDEE) {
                // forward to self
                producerWrapper.handleRemoteAction(action, payload, true);
            } else {
                Participant focus = participantManager.getFloorHolder();
                VideoSink sink = focus != null ? focus.getVideoConsumer() : null;
                if (sink instanceof MyVideoConsumerView) {
                    // forward to the focus
                    ((MyVideoConsumerView) sink).onPointerEvent(action, payload, true);
                }
            }
        }
    }

    /**
     * One-to-one routing: in a payload of at least 14 characters, a hex value of 1 at characters
     * 12–13 draws on the local producer and any other value on the remote consumer view. Shorter
     * payloads draw locally.
     */
    private void handlePointer(DataChannelAction action, String payload) {
        int length = payload.length();
        if (length >= 14) {
            String clientPid = payload.substring(12, 14);
            int dom_pid = Integer.valueOf(clientPid, 16);
            if (dom_pid == 1) {
                //forward to self
                producerWrapper.handleRemoteAction(action, payload, true);
            } else {
                //forward to share
                consumerView.onPointerEvent(action, payload, true);
            }
        } else {
            producerWrapper.handleRemoteAction(action, payload, true);
        }
    }

    private void clearDrawings() {
        // Clears drawings on both local surfaces without telling the peer.
        producerWrapper.clearDrawing();
        consumerView.erase();
    }

    /**
     * Clears annotations from every active surface: the sent screenshare through its own erase, a
     * running progressive image, and video drawings. When globally is set, video drawings are
     * cleared through resetCanvas, which also sends ERASE.
     */
    private void eraseShare(boolean globally) {
        ScreenshareModule screenshareModule = call.getScreenshare();
        boolean isReceiving = screenshareModule.isReceiving();
        boolean isSending = screenshareModule.isSending();
        VideoModule videoModule = call.getVideo();
        boolean isVideoSending = videoModule.isSending();
        boolean isVideoReceiving = videoModule.isReceiving();
        if (isReceiving) {
            screenshareModule.sendPointer(-1.0f, -1.0f, 15);
        }

        if (isSending) {
            ScreenshareProducer producer = screenshareModule.getProducer();
            // Each producer type has its own erase method; any other producer type is left
            // untouched.
            if (producer instanceof MyScreenshareProducerImageView) {
                MyScreenshareProducerImageView imageView = (MyScreenshareProducerImageView) producer;
                imageView.erase();
            } else if (producer instanceof MyScreenshareProducerWebView) {
                MyScreenshareProducerWebView webView = (MyScreenshareProducerWebView) producer;
                webView.erase();
            } else if (producer instanceof ScreencastManager) {
                ScreencastManager screencast = (ScreencastManager) producer;
                screencast.clearView();
            }
        }

        if (ProgressivexImageView.isRunning()) {
            progressiveImageView.erase(true);
        }

        if (isVideoSending || isVideoReceiving) {
            if (globally) {
                resetCanvas();
            } else {
                clearDrawings();
            }
        }

    }

    /**
     * ERASE is sent only on an active call, but both local surfaces are cleared in every case.
     */
    private void resetCanvas() {
        if (call != null && call.getStatus() == Call.CallStatus.ACTIVE) {
            DataChannelAction.ERASE.send(dataChannel);
        }

        producerWrapper.clearDrawing();
        consumerView.erase();
    }

    /**
     * Share
     */
    private void startWebShare(String url) {
        // An empty url is ignored, and so is any request while a screenshare is being received,
        // since the web view cannot share then.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        ScreenshareModule screenshareModule = call.getScreenshare();
        boolean isSending = screenshareModule.isSending();
        boolean isReceiving = screenshareModule.isReceiving();
        if (isReceiving) {
            return;
        }

        screenshareWebView.loadUrl(url);
        // The share type and title are stored before prepareScreenshare, so refreshAll can pick
        // the web view as producer.
        sessionState.uiOptions = ShareType.WEB;
        sessionState.title = url;
        // STARTED_SHARE and the refresh happen only when prepareScreenshare reports success.
        if (CallUtils.prepareScreenshare(session, call)) {
            DataChannelAction.STARTED_SHARE.send(dataChannel);
            refreshAll();
        }
    }

    private void stopWebShare() {

        ScreenshareModule screenshareModule = call.getScreenshare();
        ScreenshareProducer producer = screenshareModule.getProducer();
        boolean isSending = screenshareModule.isSending();
        ShareType shareType = sessionState.uiOptions;

        // Unloads only when this web view is the sending producer in WEB mode; in any other state
        // the peer is simply told STOPPED_SHARE.
        if (isSending && producer instanceof MyScreenshareProducerWebView && shareType == ShareType.WEB) {
            ((MyScreenshareProducerWebView) producer).unloadUrl();
            // Title and type are cleared before resetShare, so it takes its teardown branch
            // instead of keeping WEB.
            sessionState.title = null;
            sessionState.uiOptions = null;
            resetShare();
        } else {
            DataChannelAction.STOPPED_SHARE.send(dataChannel);
        }
    }

    private void resetShare() {

        ScreenshareModule screenshareModule = call.getScreenshare();
        // A non-empty title means a web share still exists, so the type is put back to WEB and
        // nothing is stopped.
        boolean sharingWeb = !TextUtils.isEmpty(sessionState.title);

        if (sharingWeb) {
            sessionState.uiOptions = ShareType.WEB;
        } else {
            sessionState.uiOptions = null;
            // The sharing flag is consumed here. The end event is posted only when no video is
            // being sent.
            if (sessionState.sharing) {
                sessionState.sharing = false;
                if (!call.getVideo().isSending()) {
                    Rtcc.instance().bus().post(new ScreenshareEndedEvent(call));
                }
            }

            // A running progressive image is stopped instead of the screenshare module, which is
            // released and stopped only when no progressive image runs.
            if (ProgressivexImageView.isRunning()) {
                progressiveImageView.stop();
            } else {
                screenshareModule.releaseProducer();
                screenshareModule.stop();
            }
        }

        refreshAll();
    }

    /**
     * Stops whatever is being shared. A playing video attachment goes first; without a sending
     * screenshare only a refresh happens; a null or INVALID share type returns without any change.
     */
    private void stopShare() {

        VideoModule videoModule = call.getVideo();
        VideoProducer videoProducer = videoModule.getProducer();
        if(videoModule.isSending()&&videoProducer instanceof MyVideoProducerPlayerView){
            stopPlayer();
            return;
        }

        ScreenshareModule screenshareModule = call.getScreenshare();
        boolean isSending = screenshareModule.isSending();


        if(!isSending){
            refreshAll();
            return;
        }

        ShareType shareType = sessionState.uiOptions;

        if (shareType == null || shareType == ShareType.INVALID) return;
        // The type is cleared before the per-type cleanup, so resetShare runs its teardown branch
        // for every handled type.
        sessionState.uiOptions = null;

        switch (shareType) {

            case IMAGE_CAMERA:
            case IMAGE_SNAPSHOT:
            case IMAGE_GALLERY:
                screenshareImageView.unloadUri();
                sessionState.url = null;
                break;
            case WEB:
                screenshareWebView.unloadUrl();
                sessionState.title = null;
                break;
            case SCREEN:
                // Screen shares reset their media projection; ScreencastManager owns that
                // projection.
                ScreencastManager.resetProjection(this);
                break;
            default:
                break;
        }

        resetShare();
    }

    private void startPictureSelection() {
        // The peer is told selection started before the picker dialog opens.
        DataChannelAction.SELECTING_MEDIA.send(dataChannel);
        ShareContentDialog.show(getSupportFragmentManager());
    }

    private void stopPictureShare() {

        ScreenshareModule screenshareModule = call.getScreenshare();
        ScreenshareProducer producer = screenshareModule.getProducer();
        boolean isSending = screenshareModule.isSending();
        ShareType shareType = sessionState.uiOptions;

        // Sharing the local picture
        if (isSending && producer instanceof MyScreenshareProducerImageView && ShareType.isImageType(shareType)) {
            ((MyScreenshareProducerImageView) producer).unloadUri();
            sessionState.url = null;
            resetShare();
            return;
        }

        // Progressive picture
        if (ProgressivexImageView.isRunning()) {
            progressiveImageView.stop();
            sessionState.url = null;
            // Leaving the progressive picture starts local video again when it was stopped.
            restartVideo();
            return;
        }

        DataChannelAction.STOPPED_PICTURE.send(dataChannel);
    }

    private void restartVideo() {
        VideoModule videoModule = call.getVideo();
        // Video restarts only on an ACTIVE call that is not already sending, while the refresh
        // always runs.
        if (call.getStatus() == Call.CallStatus.ACTIVE && !videoModule.isSending()) {
            Universal.getLog().info("Restarting video");
            videoModule.start();
        }
        refreshAll();
    }

    @SuppressLint("InlinedApi")
    private void startScreencast() {
        // Screen capture needs API 21, so older devices deny at once.
        if (Build.VERSION.SDK_INT < 21) {
            DataChannelAction.SCREENCAST_DENY.send(dataChannel);
            return;
        }

        ScreenshareModule screenshareModule = call.getScreenshare();
        boolean isReceiving = screenshareModule.isReceiving();
        // No screencast starts while a screenshare is being received, and the peer gets no reply
        // in that case.
        if (isReceiving) return;

        DataChannelAction.SCREENCAST_ENTER.send(dataChannel);
        // With overlay permission the system capture consent opens under request code 300. Without
        // it the screen share dialog asks first, leading through onResult and code 400 back to
        // this method.
        if (AndroidUtils.canDrawOverlays(this)) {
            MediaProjectionManager mediaProjectionManager = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE));
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(),
                    300);
        } else {
            ScreenShareDialog.show(getSupportFragmentManager());
        }
    }

    private void stopScreencast() {
        if (Build.VERSION.SDK_INT < 21) {
            DataChannelAction.STOPPED_SCREENCAST.send(dataChannel);
            return;
        }

        ScreenshareModule screenshareModule = call.getScreenshare();
        ScreenshareProducer producer = screenshareModule.getProducer();
        boolean isSending = screenshareModule.isSending();
        ShareType shareType = sessionState.uiOptions;
        // Stops only a sending ScreencastManager in SCREEN mode; otherwise the peer just gets
        // STOPPED_SCREENCAST.
        if (isSending && producer instanceof ScreencastManager && shareType == ShareType.SCREEN) {
            ScreencastManager.resetProjection(this);
            sessionState.uiOptions = null;
            resetShare();
        } else {
            DataChannelAction.STOPPED_SCREENCAST.send(dataChannel);
        }

    }

    private void handlePhotoResult(int resultCode, Intent callback) {
        // The peer learns the photo outcome first, and the picking flag is cleared whatever the
        // result.
        boolean accepted = resultCode == Activity.RESULT_OK;
        (accepted ? DataChannelAction.SELECTED_PHOTO : DataChannelAction.CANCELLED_PHOTO).send(dataChannel);
        sessionState.pickingPhoto = false;
        // On cancel, a running progressive image is stopped; otherwise the image share is unloaded
        // and reset.
        if (resultCode != Activity.RESULT_OK) {
            if (ProgressivexImageView.isRunning()) {
                progressiveImageView.stop();
                sessionState.url = null;
            } else {
                screenshareImageView.unloadUri();
                sessionState.url = null;
                resetShare();
            }

            return;
        }

        // The photo is read from the uri stored in pickCameraPicture, not from the result intent,
        // since the capture app wrote to that uri.
        Uri imageUri = sessionState.url;
        loadMedia(imageUri, ShareType.IMAGE_CAMERA);
        UniversalFileProvider.revokeReadWritePermission(this, imageUri);
    }

    /**
     * Shares an image uri. When call.isMuted() is false it goes out as an image screenshare, which
     * a received screenshare blocks; otherwise it goes out as a progressive picture. A null uri is
     * ignored.
     */
    private void loadMedia(Uri imageUri, ShareType imageType) {
        if (imageUri == null) return;
        if (!call.isMuted()) {
            if (call.getScreenshare().isReceiving()) return;
            screenshareImageView.loadUri(imageUri, true);
            sessionState.uiOptions = imageType;
            sessionState.url = imageUri;

            // The views are rebuilt only when the share could be prepared.
            if (CallUtils.prepareScreenshare(session, call)) {
                refreshAll();
            }
        } else {
            progressiveImageView.loadUri(imageUri, true);
            sessionState.url = imageUri;
            // Unlike the screenshare path, a failed progressive start still refreshes the buttons.
            if (CallUtils.startProgressivex(session, call, progressiveImageView)) {
                refreshAll();
            } else {
                updateButtons();
            }
        }
    }

    private void handleGalleryResult(int resultCode, Intent data) {
        boolean accepted = resultCode == Activity.RESULT_OK;
        (accepted ? DataChannelAction.SELECTED_PICTURE : DataChannelAction.CANCELLED_PICTURE).send(dataChannel);
        sessionState.pickingPicture = false;

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Gallery results carry the picked uri in the intent data; a null uri is ignored inside
        // loadMedia.
        loadMedia(data.getData(), ShareType.IMAGE_GALLERY);
    }

    private void handleVideoResult(int resultCode, Intent data) {
        boolean accepted = resultCode == Activity.RESULT_OK;
        (accepted ? DataChannelAction.SELECTED_VIDEO : DataChannelAction.CANCELLED_VIDEO).send(dataChannel);
        sessionState.pickingVideo = false;
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Uri videoUri = data.getData();
        if (videoUri == null) {
            return;
        }

        // The picked video becomes the attachment, which makes updateProducerViews choose the
        // player over the cameras.
        CallOptions.Attachment attachment = new CallOptions.Attachment();
        attachment.uri = videoUri;
        sessionState.attachment = attachment;
        playerView.resetState();
        playerView.loadUri(videoUri);

        VideoModule videoModule = call.getVideo();
        // When video is not being sent, the current producer is released and video starts;
        // otherwise the views are rebuilt at once to swap in the player.
        if (!videoModule.isSending()) {
            videoModule.releaseProducer();
            videoModule.start();
        } else {
            refreshAll();
        }
    }

    /**
     * Video
     */
    private void setCameraEnabled(boolean enabled) {
        final VideoModule videoModule = call.getVideo();
        boolean isSending = videoModule.isSending();

        // Turning on needs the user's confirmation in a dialog; when video is already on, the peer
        // just gets STARTED_CAMERA.
        if (enabled) {
            if (!isSending) {
                ActivateDialogFragment.show(getSupportFragmentManager(),1, new ActivateDialogFragment.ActivateDialogListener() {
                    @Override
                    public void onAccept() {
                        videoModule.start();
                    }


                    @Override
                    public void onDeny() {

                    }
                });
            } else {
                DataChannelAction.STARTED_CAMERA.send(dataChannel);
            }
        } else {
            if (isSending) {
                VideoProducer producer = videoModule.getProducer();
                // Zoom is reset on the camera or UVC producer before video stops; when video is
                // already off, the peer gets STOPPED_CAMERA.
                if (producer instanceof MyVideoProducerCameraView) {
                    ((MyVideoProducerCameraView) producer).resetZoom();
                } else if (producer instanceof UvcProducer) {
                    UvcProducer producerView = (UvcProducer) producer;
                    producerView.resetZoom();
                }
                videoModule.stop();
            } else {
                DataChannelAction.STOPPED_CAMERA.send(dataChannel);
            }
        }
    }

    private void applyZoomPercent(String payload) {
        // The payload must be exactly 4 hex digits. Example: "0032" is 50, which
        // intPercentToFloatPercent then converts.
        if (payload == null || payload.length() != 4) return;
        setCameraZoom(ViewUtils.intPercentToFloatPercent(Integer.valueOf(payload, 16)));
    }

    private void setCameraZoom(float zoom) {
        VideoModule videoModule = call.getVideo();
        boolean isSending = videoModule.isSending();
        if (!isSending) return;

        VideoProducer producer = currentVideoProducer();
        if (producer instanceof MyVideoProducerCameraView) {
            MyVideoProducerCameraView cameraView = ((MyVideoProducerCameraView) producer);
            // Zoom applies only to the built-in camera view, and only while it is not paused and
            // reports zoom support.
            if (cameraView.isPaused() || !cameraView.isZoomAvailable()) {
                return;
            }

            cameraView.setZoom(zoom);
        }
        boolean isUvc = producer instanceof UvcProducer;
    }

    private VideoProducer currentVideoProducer() {
        return call.getVideo().getProducer();
    }

    /**
     * Pauses or resumes a sending PreviewView. When it is already in the requested state, the peer
     * gets the matching acknowledgement at once instead.
     */
    private void setHoldState(boolean isHold) {
        VideoModule videoModule = call.getVideo();
        boolean isVideoSending = videoModule.isSending();
        if (!isVideoSending) return;
        VideoProducer videoProducer = videoModule.getProducer();
        final PreviewView previewView = videoProducer instanceof PreviewView ? ((PreviewView) videoProducer) : null;
        if (previewView == null) return;
        boolean isPaused = previewView.isPaused();
        if (isHold) {
            if (!isPaused) {
                previewView.pause();
            } else {
                DataChannelAction.STARTED_HOLD.send(dataChannel);
            }
        } else {
            if (isPaused) {
                previewView.resume();
            } else {
                DataChannelAction.STOPPED_HOLD.send(dataChannel);
            }
        }
    }

    private void seekPlayer(String payload) {
        // The payload is a signed decimal offset passed to seekToRelative, for example "-10". A
        // non-number is logged and ignored.
        if (TextUtils.isEmpty(payload)) return;
        int seek;
        try {
            seek = Integer.parseInt(payload);
        } catch (NumberFormatException ex) {
            LOG.logThrowable(ex);
            return;
        }

        VideoModule videoModule = call.getVideo();
        boolean isVideoSending = videoModule.isSending();
        if (!isVideoSending) return;

        VideoProducer videoProducer = currentVideoProducer();
        // Seeking applies only when the player view is the sending producer, and it also brings up
        // the player bar.
        MyVideoProducerPlayerView playerView = videoProducer instanceof MyVideoProducerPlayerView ? ((MyVideoProducerPlayerView) videoProducer) : null;
        if (playerView == null) return;
        playerView.seekToRelative(seek);
        playerView.showBar();
    }

    private void resumePlayer() {
        VideoModule videoModule = call.getVideo();
        boolean isVideoSending = videoModule.isSending();
        if (!isVideoSending) return;

        VideoProducer videoProducer = currentVideoProducer();
        MyVideoProducerPlayerView playerView = videoProducer instanceof MyVideoProducerPlayerView ? (MyVideoProducerPlayerView) videoProducer : null;
        if (playerView == null) return;
        playerView.resume();
    }

    private void pausePlayer() {
        VideoModule videoModule = call.getVideo();
        boolean isVideoSending = videoModule.isSending();
        if (!isVideoSending) return;

        VideoProducer videoProducer = currentVideoProducer();
        MyVideoProducerPlayerView playerView = videoProducer instanceof MyVideoProducerPlayerView ? (MyVideoProducerPlayerView) videoProducer : null;
        if (playerView == null) return;
        playerView.pause();
    }

    private void stopPlayer() {
        VideoModule videoModule = call.getVideo();
        boolean isVideoSending = videoModule.isSending();
        if (!isVideoSending) return;

        MyVideoProducerPlayerView playerView = null;
        VideoProducer videoProducer = currentVideoProducer();
        playerView = (videoProducer instanceof MyVideoProducerPlayerView ? (MyVideoProducerPlayerView) videoProducer : null);
        if (playerView == null) return;
        // The attachment is cleared before unloading, so refreshAll falls back to the camera or
        // USB producer.
        sessionState.attachment = null;
        playerView.unloadUri();
        refreshAll();
    }

    private void startLiveQr() {
        MyVideoProducerCameraView cameraView = currentCameraView();
        if (cameraView == null) return;
        cameraView.startLiveQr();
    }

    private void setFlash(boolean enabled) {
        VideoModule videoModule = call.getVideo();
        boolean isVideoSending = videoModule.isSending();
        if (!isVideoSending) return;

        VideoProducer producer = videoModule.getProducer();
        // Only the built-in camera view has flash. It is set and acknowledged, while other
        // producers get no reply.
        if (producer instanceof MyVideoProducerCameraView) {
            final MyVideoProducerCameraView cameraView = ((MyVideoProducerCameraView) producer);
            cameraView.setFlashEnabled(enabled);
            (enabled ? DataChannelAction.STARTED_LIGHT : DataChannelAction.STOPPED_LIGHT).send(dataChannel);
        }
    }

    private void setCollimator(boolean running) {
        VideoModule videoModule = call.getVideo();
        VideoProducer videoProducer = videoModule.getProducer();
        if (!videoModule.isSending() || !(videoProducer instanceof MyVideoProducerCameraView)) return;
        // Only a sending built-in camera toggles the local mirror on the wrapper.
        producerWrapper.setLocalMirror(running);
    }

    private void stopLiveQr() {
        MyVideoProducerCameraView cameraView = currentCameraView();
        if (cameraView == null) return;
        cameraView.stopLiveQr();
    }

    private void requestOcr(String payload) {
        VideoModule videoModule = call.getVideo();
        VideoProducer videoProducer = videoModule.getProducer();
        // OCR needs a sending, unpaused built-in camera; otherwise the peer gets OCR_ERROR.
        if (!videoModule.isSending() || !(videoProducer instanceof MyVideoProducerCameraView)) {
            DataChannelAction.OCR_ERROR.send(dataChannel);
            return;
        }

        MyVideoProducerCameraView cameraView = ((MyVideoProducerCameraView) videoProducer);
        if (cameraView.isPaused()) {
            DataChannelAction.OCR_ERROR.send(dataChannel);
            return;
        }

        int lang;
        try {
            JSONObject json = new JSONObject(payload);
            // The language number comes from the "agent" string in the JSON payload, for example
            // {"agent":"2"} gives 2.
            lang = Integer.parseInt(json.getString("agent"));
        } catch (JSONException e) {
            DataChannelAction.OCR_ERROR.send(dataChannel);
            return;
        }

        cameraView.requestOcr(lang);
    }

    private void requestSnapshot() {
        VideoModule videoModule = call.getVideo();
        if (!videoModule.isSending()) return;
        VideoProducer videoProducer = videoModule.getProducer();
        // The built-in camera takes the snapshot asynchronously, and the file arrives in
        // onSnapshotTaken.
        if (videoProducer instanceof MyVideoProducerCameraView) {
            MyVideoProducerCameraView cameraView = ((MyVideoProducerCameraView) videoProducer);
            cameraView.requestSnapshot();
        } else if (videoProducer instanceof UvcProducer) {
            UvcProducer uvcProducer = (UvcProducer) videoProducer;
        }
    }

    private void requestCameraFocus() {
        VideoModule videoModule = call.getVideo();
        VideoProducer videoProducer = videoModule.getProducer();
        if (!(videoProducer instanceof MyVideoProducerCameraView)) return;
        MyVideoProducerCameraView cameraView = ((MyVideoProducerCameraView) videoProducer);
        // Focus is only requested on a started, unpaused built-in camera.
        if (!cameraView.isStarted() || cameraView.isPaused()) return;
        cameraView.onRequestFocus();
    }

    private void toggleCameraSource() {
        VideoProducer videoProducer = call.getVideo().getProducer();
        if (!(videoProducer instanceof MyVideoProducerCameraView)) return;
        VideoModule.CameraSource source = ((MyVideoProducerCameraView) videoProducer).getSource();
        // A non-front current side switches to FRONT, and a front or unknown side switches to
        // BACK.
        applyCameraSource(source != null && !source.isFront() ? VideoModule.CameraSource.FRONT : VideoModule.CameraSource.BACK);
    }

    /**
     * Remote camera-side request. A different side needs the user's confirmation, whose answer
     * arrives in onCameraSwitchResult. When the side already matches, the peer is acknowledged at
     * once.
     */
    private void setCameraSource(VideoModule.CameraSource source) {
        if (source == null) return;

        VideoModule videoModule = call.getVideo();
        VideoProducer videoProducer = videoModule.getProducer();

        if (!(videoProducer instanceof MyVideoProducerCameraView)) return;
        MyVideoProducerCameraView cameraView = ((MyVideoProducerCameraView) videoProducer);

        VideoModule.CameraSource rtccSource = cameraView.getSource();
        boolean requiresChange = rtccSource == null || rtccSource.isFront() != source.isFront();

        if (requiresChange) {
            CameraSwitchDialogFragment.show(getSupportFragmentManager(), source);
        } else {
            if (source.isFront()) {
                DataChannelAction.SETTED_CAMERA_FRONT.send(dataChannel);
            } else {
                DataChannelAction.SETTED_CAMERA_REAR.send(dataChannel);
            }
        }
    }

    private void applyCameraSource(VideoModule.CameraSource source) {
        if (source == null) return;

        VideoModule videoModule = call.getVideo();
        VideoProducer videoProducer = videoModule.getProducer();

        if (!(videoProducer instanceof MyVideoProducerCameraView)) return;
        MyVideoProducerCameraView cameraView = ((MyVideoProducerCameraView) videoProducer);

        VideoModule.CameraSource rtccSource = cameraView.getSource();
        // A null current side counts as a change. Sides are compared only by isFront.
        boolean requiresChange = rtccSource == null || rtccSource.isFront() != source.isFront();

        if (requiresChange) {
            cameraView.setSource(source);
            refreshAll();
        }
    }

    /**
     * Screencast
     */
    private void requestScreencastPermission() {
        // Called after the overlay settings screen returns: with permission now granted the
        // screencast flow restarts, and without it the peer is denied.
        if (AndroidUtils.canDrawOverlays(this)) {
            startScreencast();
        } else {
            DataChannelAction.SCREENCAST_DENY.send(dataChannel);
        }
    }

    private void handleScreencastResult(int resultCode, Intent data) {
        // OK starts sharing and CANCELED denies. Any other result code sends nothing.
        if (resultCode == Activity.RESULT_OK) {
            DataChannelAction.SCREENCAST_ACCEPT.send(dataChannel);
            startScreenshare(resultCode, data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            DataChannelAction.SCREENCAST_DENY.send(dataChannel);
        }
    }

    private void startScreenshare(int resultCode, Intent data) {

        ScreenshareModule screenshareModule = call.getScreenshare();
        boolean isReceiving = screenshareModule.isReceiving();
        if (isReceiving) return;

        // The type is set before prepareScreenshare and the manager starts, so refreshAll leaves
        // the producer that ScreencastManager installs in place.
        sessionState.uiOptions = ShareType.SCREEN;
        CallUtils.prepareScreenshare(session, call);
        ScreencastManager.start(this, resultCode, data, call.getScreenshare(), session);
        refreshAll();
    }

    /**
     * Location
     */
    private void handleLocationResult(int resultCode) {
        // The location-resolution result restarts the settings check on success and denies on
        // cancel.
        if (resultCode == Activity.RESULT_OK) {
            DataChannelAction.LOCATION_SERVICES_ACCEPT.send(dataChannel);
            checkLocationSettings();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            DataChannelAction.LOCATION_SERVICES_DENY.send(dataChannel);
        }
    }

    /**
     * Walks the location chain: play services, then the runtime permission (request 101), then a
     * settings check that starts LocationService on success. Each stop reports to the peer.
     */
    private void checkLocationSettings() {
        if (!LocationService.isPlayServicesAvailable(this)) {
            LocationService.resolvePlayServicesError(this, 500);
            DataChannelAction.LOCATION_SERVICES_DENY.send();
            return;
        }

        if (!LocationService.hasLocationPermission(this)) {
            DataChannelAction.LOCATION_SERVICES_ENTER.send(dataChannel);
            LocationService.requestLocationPermission(this, 101);
            return;
        }

        LocationService.checkLocationSettings(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
                LocationService.start(CallActivity.this);
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                LOG.logThrowable(ex);
                // A status of 6 starts the settings resolution under request code 100 and tells
                // the peer ENTER. If that intent cannot be sent, control falls through to the
                // denial.
                int statusCode = ((ApiException) ex).getStatusCode();
                if (statusCode == 6) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) ex;
                        resolvable.startResolutionForResult(CallActivity.this, 100);
                        DataChannelAction.LOCATION_SERVICES_ENTER.send(dataChannel);
                        return;
                    } catch (IntentSender.SendIntentException sie) {
                        // Falls through to deny
                    }
                } else if (statusCode == 8502) {
                    LOG.error("Location settings are inadequate and cannot be fixed here (status=" + statusCode + ")");
                }
                DataChannelAction.LOCATION_SERVICES_DENY.send(dataChannel);
            }
        });
    }

    /**
     * State report
     */
    private void handleLocalButton(CallButtonImageView hostButton, CallButton button) {
        if (callModel == null) return;

        switch (button) {
            case MICRO:
                if (callModel.isMuted()) {
                    DataChannelAction.STOP_MUTE.send();
                } else {
                    DataChannelAction.START_MUTE.send();
                }
                break;
            case VIDEO:
                if (callModel.isCameraEnabled()) {
                    DataChannelAction.STOP_CAMERA.send();
                } else {
                    DataChannelAction.START_CAMERA.send();
                }
                break;
            case VIDEO_SOURCE:
                // The camera side is only switched while the peer's camera is on, and FRONT flips
                // to REAR and anything else to FRONT.
                if (callModel.isCameraEnabled()) {
                    if (callModel.getCameraSource() == VideoModule.CameraSource.FRONT) {
                        DataChannelAction.SET_CAMERA_REAR.send();
                    } else {
                        DataChannelAction.SET_CAMERA_FRONT.send();
                    }
                }
                break;
            case VIDEO_PAUSE_RESUME:
                if (callModel.isCameraPaused()) {
                    DataChannelAction.STOP_HOLD.send();
                } else {
                    DataChannelAction.START_HOLD.send();
                }
                break;
            case SHARE_MEDIA:
                // With a picture being received, a snapshot-sourced progressive picture asks the
                // peer to return to its camera, while other pictures are stopped. Otherwise an
                // active player is stopped or a picture selection is requested.
                if (call.getScreenshare().isReceiving() || ProgressivexImageView.isReceiving()) {
                    if (ProgressivexImageView.isRunning() && progressiveImageView.getSource() == ProgressivexEvent.SOURCE_SNAPSHOT) {
                        DataChannelAction.START_CAMERA.send();
                    } else {
                        DataChannelAction.STOP_PICTURE.send();
                    }
                } else if (callModel.isPlayerEnabled()) {
                    DataChannelAction.STOP_PLAYER.send();
                } else {
                    DataChannelAction.START_PICTURE.send();
                }
                break;
            case SHARE_PICTURE:
                if (call.getScreenshare().isReceiving() || ProgressivexImageView.isReceiving()) {
                    DataChannelAction.STOP_PICTURE.send();
                } else {
                    DataChannelAction.SELECT_PICTURE.send();
                }
                break;
            case SHARE_PHOTO:
                if (call.getScreenshare().isReceiving() || ProgressivexImageView.isReceiving()) {
                    DataChannelAction.STOP_PICTURE.send();
                } else {
                    DataChannelAction.SELECT_PHOTO.send();
                }
                break;
            case FLASH:
                if (callModel.isFlashEnabled()) {
                    DataChannelAction.STOP_LIGHT.send();
                } else {
                    DataChannelAction.START_LIGHT.send();
                }
                break;
            case SHARE_STOP:
                // Both stop commands are sent, and a snapshot-sourced progressive picture also
                // asks the peer to restart its camera.
                DataChannelAction.STOP_PICTURE.send();
                DataChannelAction.STOP_SNAPSHOT.send();
                if (ProgressivexImageView.isRunning() && progressiveImageView.getSource() == ProgressivexEvent.SOURCE_SNAPSHOT) {
                    DataChannelAction.START_CAMERA.send();
                }
                break;
            case SNAPSHOT:
                if (call.getScreenshare().isReceiving() || ProgressivexImageView.isReceiving()) {
                    DataChannelAction.STOP_PICTURE.send();
                } else {
                    DataChannelAction.SNAPSHOT.send();
                    // The peer model records a photo selection so saveMedia can later label
                    // received media as PHOTO.
                    callModel.selectPhoto();
                }
                break;
            case SCREENCAST:
                // Stops only when a screenshare is received and the peer model says a screencast
                // started; otherwise a start is requested.
                if (call.getScreenshare().isReceiving() && callModel.isScreencastStarted()) {
                    DataChannelAction.STOP_SCREENCAST.send();
                } else {
                    DataChannelAction.START_SCREENCAST.send();
                }
                break;
            case ERASE:
                eraseShare(true);
                break;
            case GEOLOCATION:
                GpsPopup.show(this, session, hostButton);
                break;
            case SAVE_MEDIA:
                saveMedia();
                break;
            default:
                break;
        }
    }

    /**
     * Save media
     */
    private void saveMedia() {
        // Hosts only. It saves a snapshot of the media shown most prominently, taken from the
        // first source that applies, and stops early when the save-picture configuration or room
        // name is missing.
        if (session.params.getRole() != CallContext.Role.HOST) return;

        Usecase.SavePicture savePicture = session.usecase.getSavePicture();
        if (savePicture == null) {
            LOG.warn("Unable to saveMedia(): [SavePicture] is null");
            return;
        }

        String caseReportId = session.getRoomName();
        if (TextUtils.isEmpty(caseReportId)) {
            LOG.warn("Unable to saveMedia(): [caseReportId] is null");
            return;
        }

        Usecase usecase = session.usecase;
        Metadata.Origin origin = Metadata.Origin.UNKNOWN;

        // Computed sharing state
        ScreenshareModule screenshareModule = call.getScreenshare();
        ScreenshareProducer producer = screenshareModule.getProducer();

        VideoModule video = call.getVideo();
        VideoProducer videoProducer = video.getProducer();
        boolean isCamera = videoProducer instanceof MyVideoProducerCameraView;
        VideoModule.CameraSource source = isCamera ? ((MyVideoProducerCameraView) videoProducer).getSource() : null;
        boolean isPlayer = videoProducer instanceof MyVideoProducerPlayerView;
        // Remote media takes the location of the remote GPS request
        boolean useRemoteLocation = true;
        boolean useAttachmentLocation = isPlayer || (isCamera && source != null && source.isBack());
        // The two flags choose between received and local video. Example: sending back camera
        // while receiving saves the local producer, sending front camera while receiving saves the
        // received video, and sending alone saves the local producer.
        boolean saveCameraCapture = video.isReceiving() && (!video.isSending() || !useAttachmentLocation);
        boolean saveVideoProducer = video.isSending() && (!video.isReceiving() || useAttachmentLocation);

        Bitmap mediaBitmap;

        // Source priority: progressive picture sent, then received, then screenshare sent, then
        // received, then local video, then received video, and otherwise nothing.
        if (ProgressivexImageView.isSending()) {
            mediaBitmap = progressiveImageView.snapshot();
            ShareType shareType = sessionState.uiOptions;
            // Camera or snapshot image types count as PHOTO, and any other or null type counts as
            // PICTURE.
            origin = (shareType == null ? ShareType.INVALID : shareType) == ShareType.IMAGE_CAMERA || (shareType == ShareType.IMAGE_SNAPSHOT) ? Metadata.Origin.PHOTO : Metadata.Origin.PICTURE;
            useRemoteLocation = false;
        } else if (ProgressivexImageView.isReceiving()) {
            mediaBitmap = progressiveImageView.snapshot();
            // A received progressive picture is PICTURE when the peer selected a picture, and
            // PHOTO in every other case.
            origin = callModel.isPictureSelected() ? Metadata.Origin.PICTURE : callModel.isPhotoSelected() ? Metadata.Origin.PHOTO : Metadata.Origin.PHOTO;
        } else if (screenshareModule.isSending()) {
            if (producer instanceof MyScreenshareProducerImageView) {
                MyScreenshareProducerImageView imageViewProducer = ((MyScreenshareProducerImageView) producer);
                mediaBitmap = imageViewProducer.snapshot();
                ShareType shareType = sessionState.uiOptions;
                origin = (shareType == null ? ShareType.INVALID : shareType) == ShareType.IMAGE_CAMERA || (shareType == ShareType.IMAGE_SNAPSHOT) ? Metadata.Origin.PHOTO : Metadata.Origin.PICTURE;
            } else if (producer instanceof MyScreenshareProducerWebView) {
                MyScreenshareProducerWebView webViewProducer = ((MyScreenshareProducerWebView) producer);
                mediaBitmap = webViewProducer.snapshot();
                origin = Metadata.Origin.URL;
            } else {
                LOG.warn("Unsupported Screenshare producer for saveMedia: " + producer);
                return;
            }
            // Locally produced media use the session's own location; only received media use the
            // remote GPS request below.
            useRemoteLocation = false;
        } else if (screenshareModule.isReceiving()) {
            mediaBitmap = screenshareConsumerView.snapshot();
            // Received screenshare is URL when the peer's share started, then PICTURE, and
            // otherwise PHOTO.
            origin = callModel.isShareStarted() ? Metadata.Origin.URL : callModel.isPictureSelected() ? Metadata.Origin.PICTURE : callModel.isPhotoSelected() ? Metadata.Origin.PHOTO : Metadata.Origin.PHOTO;
        } else if (saveVideoProducer) {
            if (isPlayer) {
                MyVideoProducerPlayerView playerView = ((MyVideoProducerPlayerView) videoProducer);
                mediaBitmap = playerView.snapshot();
                origin = Metadata.Origin.VIDEO;
            } else if (isCamera) {
                MyVideoProducerCameraView cameraView = ((MyVideoProducerCameraView) videoProducer);
                mediaBitmap = cameraView.snapshot();
                origin = Metadata.Origin.CAMERA;
            } else {
                LOG.warn("Unsupported Video producer for saveMedia: " + videoProducer);
                return;
            }
            useRemoteLocation = false;
        } else if (saveCameraCapture) {
            mediaBitmap = consumerView.snapshot();
            origin = callModel.isPlayerEnabled() ? Metadata.Origin.VIDEO : Metadata.Origin.CAMERA;
        } else {
            mediaBitmap = null;
            useRemoteLocation = false;
        }

        // A missing, recycled or zero-sized snapshot ends the save with no sound or toast.
        if (mediaBitmap == null || mediaBitmap.isRecycled()) {
            return;
        }

        int snapshotWidth = mediaBitmap.getWidth();
        int snapshotHeight = mediaBitmap.getHeight();
        if (snapshotWidth == 0 || snapshotHeight == 0) {
            return;
        }

        Location location;
        if (useRemoteLocation) {
            GpsRequest gpsRequest = session.media.getGpsRequest();
            location = gpsRequest != null ? gpsRequest.getLastLocation() : null;
        } else {
            location = session.display.location;
        }

        // A missing location is saved as latitude and longitude 0.
        double latitude = location != null ? location.getLatitude() : 0;
        double longitude = location != null ? location.getLongitude() : 0;
        Metadata metadata = Metadata.create(call, session, caseReportId, origin, usecase, savePicture, latitude, longitude);

        if (AppInfo.shouldPlayShutterSound()) {
            playShutterSound();
        }

        // The toast scales its thumbnail before the task starts, because BitmapRecycleTask frees
        // the bitmap once saving ends.
        showSavedToast(mediaBitmap);
        new BitmapRecycleTask(getApplicationContext(), mediaBitmap, metadata).execute();
    }

    /**
     * Scales the bitmap so its longer side equals the toast thumbnail dimension, keeping the
     * aspect ratio, and shows it in a centred custom toast. Zero-sized bitmaps are skipped.
     */
    private void showSavedToast(Bitmap bitmap) {
        Resources resources = getResources();
        int dimension = resources.getDimensionPixelSize(R.dimen.universal_toast_thumbnail_size);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (height == 0 || width == 0) {
            return;
        }

        // Example with a dimension of 120: 1920×1080 gives ratio 0.5625 and a 120×68 thumbnail,
        // and 1080×1920 gives ratio 1.78 and 68×120, since 67.5 rounds up.
        float ratio = (float) height / (float) width;
        int thumbWidth = dimension;
        int thumbHeight = dimension;
        if (width == height) {
            thumbHeight = dimension;
        } else if (width > height) {
            thumbHeight = Math.round(((float) thumbWidth) * ratio);
        } else {
            thumbWidth = Math.round(((float) thumbHeight) / ratio);
        }

        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, false);
        final View layout = getLayoutInflater().inflate(R.layout.universal_toast_picture_saved,
                (ViewGroup) findViewById(R.id.container));

        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageBitmap(thumb);

        // Toast done, show it!
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();

    }

}
