/*
 * Runs the call phase of a scenario as a step. It subscribes to call, audio, video and
 * data-channel events on the SDK bus, turns incoming data-channel actions into changes on the
 * shared CallContext, replies over the data channel, and passes actions it does not consume to
 * registered listeners such as activities. onBind registers the step and starts the recording
 * binding, device monitoring and the USB device manager, and onFinish undoes them. onRun checks AR
 * availability and binds the service, then onServiceConnected requires a CONNECTED Rtcc status
 * before calling the subclass's onCallReady. Subclasses start the call through dial, joinMeeting
 * or applyCallOptions, which all use buildCallOptions, and interruptStep ends whatever connection
 * or call stage is current.
 */
package com.lanmezo.universal.scenario.steps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.ar.ArConfig;
import com.lanmezo.universal.ar.ArCoreState;
import com.lanmezo.universal.ar.ArIgnored;
import com.lanmezo.universal.ar.ArStart;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.internal.call.CallLayoutHelper;
import com.lanmezo.universal.internal.call.DeviceProperties;
import com.lanmezo.universal.internal.call.ScreenshareEndedEvent;
import com.lanmezo.universal.internal.call.SnapshotStorage;
import com.lanmezo.universal.internal.location.LocationService;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.MessageRepository;
import com.lanmezo.universal.internal.model.CallStateSnapshot;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.DeviceMonitoring;
import com.lanmezo.universal.internal.model.MessageDto;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.report.ReportSender;
import com.lanmezo.universal.internal.request.CapabilityManager;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.ScreencastManager;
import com.lanmezo.universal.internal.ui.ShareType;
import com.lanmezo.universal.internal.ui.SurveyActivity;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.UvcProducer;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.JsonMapper;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannel;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.User;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.SynchronizedPool;
import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.ParticipantsEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Step that runs a call: all the sdk/use case related behavior is encapsulated in this step.
 */
public abstract class CallStep extends Step implements Step.DataProvider, DeviceListener {
    /**
     * Listener for the DataChannel messages and the audio state changes of the call.
     */
    public interface CallStepListener {
        /**
         * DataChannel message arrived.
         * @param action DataChannel action
         * @param value Parameter value.(Optional)
         */
        void onDataChannelMessage(DataChannelAction action, String value);

        /**
         * Called when the audio mute state or the audio route changes.
         */
        void onStateChanged();
    }

    /**
     * Shared call context. The data-channel handlers write its display fields, and getDelegate
     * returns it to callers.
     */
    private final CallContext scenarioConfig;
    /**
     * Created from this step in the constructor, started in onBind and stopped in onFinish.
     */
    private final RecordingStep callStepBinding;
    /**
     * Built for the app context and the current Rtcc user. It is started in onBind, stopped when
     * the call ends and again in onFinish, and asked for a status report on CONNECTED, on ACTIVE
     * and on GET_DEVICE_STATUS.
     */
    private final DeviceMonitoring deviceMonitoring;

    /**
     * A synchronized list, but every loop and every check-then-add also locks on the list itself,
     * because the list's own synchronization does not cover iteration or compound steps.
     */
    private final List<CallStepListener> listeners = Collections.synchronizedList(new ArrayList<CallStepListener>());

    protected final Context context = Universal.getAppContext();
    protected final Rtcc rtcc = Rtcc.instance();
    private final DataChannel dataChannel = rtcc.dataChannel();
    /**
     * Reuses parameter holders for in-band messages. It is built with a capacity of 20, and the
     * in-band handler creates a new holder whenever acquire returns null.
     */
    private final SynchronizedPool<DataChannelAction.ParameterHolder> actionPool = new SynchronizedPool<>(20);
    /**
     * Participants from the previous participants event of an active call, kept so a change from
     * non-empty to empty can be detected.
     */
    private Participant[] lastParticipants;
    /**
     * USB camera producer for the most recently attached device. It is cleared only when that same
     * device detaches.
     */
    private UvcProducer callView;

    /**
     * Package-private, so only classes in this package can subclass and construct it.
     */
    CallStep(CallContext scenarioConfig) {
        this.scenarioConfig = scenarioConfig;
        this.callStepBinding = RecordingStep.create(this);
        // Attendees turn on the whitelist in handleAction, and every other role leaves it off. The
        // flag is static, so the most recently constructed CallStep sets it for all of them.
        Scenario.enabled = scenarioConfig.params.getRole() == CallContext.Role.ATTENDEE;
        this.deviceMonitoring = DeviceMonitoring.create(Universal.getAppContext(), rtcc.user());
    }

    private void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Activities that are finishing or changing configuration are skipped, so an instance being
     * torn down gets no messages. Listeners that are not activities always receive the message.
     */
    private void dispatchToListeners(DataChannelAction action, String value) {
        synchronized (listeners) {
            for (CallStepListener listener : listeners) {
                if (listener instanceof Activity) {
                    Activity activity = (Activity) listener;
                    if (activity.isChangingConfigurations() || activity.isFinishing()) {
                        continue;
                    }
                }
                listener.onDataChannelMessage(action, value);
            }
        }
    }

    /**
     * This method consume the action if needed
     * @return true if data channel action has been consumed
     */
    private boolean handleAction(Call call, DataChannelAction.ParameterHolder valueHolder, DataChannelAction action) {
        // In attendee mode only the listed actions go on. Any other action returns false at once
        // and is neither handled nor passed to the listeners.
        if (Scenario.enabled) {
            switch (action) { // switch to white list mode
                case POINTER:
                case POINTER2:
                case DRAW:
                case DRAW2:
                case DROP:
                case DROP2:
                case ERASE:
                case SWITCH_REQUEST:
                case SWITCH_CANCEL:
                case SWITCH_ACK:
                case CAPABILITIES_REQUEST:
                case CAPABILITIES_CANCEL:
                case MESSAGING:
                case VIDEO_ANNOTATION:
                case STOP_MUTE:
                    break;
                default:
                    return false; // not handled
            }
        }

        // Each case either consumes the action by returning true, or breaks so the action also
        // reaches the listeners at the end, where false is returned. For example, START_COLLIMATOR
        // sets display.video, replies STARTED_COLLIMATOR, and is then still dispatched.
        switch (action) {
            case CAPABILITIES_REQUEST: {
                // Without a registered user there is no uid to answer with, so the request is
                // dropped but still reported as consumed.
                if (rtcc.user() != null) {
                    CapabilityManager.getInstance().handleCapabilitiesRequest(rtcc.user().getUid(),valueHolder.value, scenarioConfig.params.getRole());
                }
                return true;
            }

            case CAPABILITIES_CANCEL: {
                CapabilityManager.getInstance().reset();
                return true;
            }

            case MESSAGING: {
                // A payload that cannot be parsed gives null and is consumed without notice.
                Message.Incoming msg = MessageDto.parseIncoming(valueHolder.value);
                if (msg == null) return true;
                MessageRepository.forCall(rtcc, call).addIncoming(msg);
                // When the call screen is not among the live listeners, the message text is also
                // shown as a long toast.
                if (!isActivityShowing(CallActivity.class)) {
                    Toast.makeText(context, msg.getContent(), Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // Replies with the collected device properties. Execution then runs into the
            // IP_ADDRESS case, so this action is consumed as well.
            case GET_PROPERTIES: {
                DeviceProperties dm = new DeviceProperties(context);
                DataChannelAction.PROPERTIES.send(dataChannel, dm.collect());
            }

            // An incoming IP_ADDRESS reply is consumed and needs no further work.
            case IP_ADDRESS:
                return true;

            case START_COLLIMATOR: {
                scenarioConfig.display.video = true;
                DataChannelAction.STARTED_COLLIMATOR.send(dataChannel);
                break;
            }

            case STOP_COLLIMATOR: {
                scenarioConfig.display.video = false;
                DataChannelAction.STOPPED_COLLIMATOR.send(dataChannel);
                break;
            }

            case USB_CAMERA_ENABLE: {
                DataChannelAction.USB_CAMERA_ENABLED.send(dataChannel);
                scenarioConfig.display.enabled = true;

                break;
            }

            // The display flag is turned off, and the producer is released only when it is the USB
            // producer, so a phone camera producer keeps running.
            case USB_CAMERA_DISABLE: {
                DataChannelAction.USB_CAMERA_DISABLED.send(dataChannel);
                scenarioConfig.display.enabled = false;
                // release view
                VideoModule videoModule = call.getVideo();
                VideoProducer producer = videoModule.getProducer();
                if (producer instanceof UvcProducer) {
                    videoModule.releaseProducer();
                }

                break;
            }

            // These four act only when the current producer is the USB camera. With any other
            // producer they break, and the action goes to the listeners.
            case START_HOLD:
            case STOP_HOLD:
            case SNAPSHOT:
            case ZOOM_CAMERA: {
                VideoModule videoModule = call.getVideo();
                VideoProducer producer = videoModule.getProducer();

                if (producer instanceof UvcProducer) {
                    UvcProducer uvcProducer = (UvcProducer) producer;
                    switch (action) {
                        case START_HOLD:
                            uvcProducer.pause();
                            return true;
                        case STOP_HOLD:
                            uvcProducer.resume();
                            return true;

                        case SNAPSHOT:
                            uvcProducer.requestSnapshot();
                            return true;

                        case ZOOM_CAMERA: {
                            String value = valueHolder.value;
                            // The zoom value must be exactly four characters and is read as
                            // hexadecimal. For example, "0032" gives 50, which ViewUtils converts
                            // before setZoom. It is applied only while the producer is running and
                            // not paused, and the action is consumed either way.
                            if (value != null && value.length() == 4) {
                                if (uvcProducer.isRunning() && !uvcProducer.isPaused()) {
                                    uvcProducer.setZoom(ViewUtils.intPercentToFloatPercent(Integer.valueOf(valueHolder.value, 16)));
                                }
                            }
                            return true;
                        }
                    }
                }
                break;
            }

            case GET_IP_ADDRESS: {
                User user = rtcc.user();
                // Answers with the session id, or an empty string when no user is registered.
                DataChannelAction.IP_ADDRESS.send(dataChannel, user != null ? user.getSessionId() : "");
                return true;
            }

            // With the call screen hidden, only the recording flag is set and the action is
            // consumed. With the call screen showing, the action is left to the listeners.
            case START_LOCATION: {
                if (!isActivityShowing(CallActivity.class)) {
                    scenarioConfig.display.recording = true;
                    return true;
                }
                break;
            }

            // Clears the flag and stops LocationService whichever screen is showing.
            case STOP_LOCATION: {
                scenarioConfig.display.recording = false;
                LocationService.stop(context);
                return true;
            }

            // Shows the denial toast and still passes the action to the listeners.
            case LOCATION_POPUP_DENY:
            case LOCATION_SERVICES_DENY:
                Toast.makeText(context, ResourceIds.universal_location_request_denied, Toast.LENGTH_LONG).show();
                break;

            case GET_STATE: {
                // Replies with a JSON snapshot of the current call context.
                DataChannelAction.STATE.send(CallStateSnapshot.capture(scenarioConfig).toJson());
                return true;
            }

            case GET_DEVICE_STATUS: {
                DeviceMonitoring.notifyStatus(deviceMonitoring);
                return true;
            }
            // With the call screen hidden, the audio display flag is set and CallActivity is
            // launched. Otherwise the visible call screen gets the action as a listener.
            case START_SCREENCAST: {
                if (!isActivityShowing(CallActivity.class)) {
                    scenarioConfig.display.audio = true;
                    CallActivity.launch(context);
                    return true;
                }
                break;
            }

            // These two continue into STOP_SCREENCAST only when the screen share producer is a
            // ScreencastManager. Any other producer breaks out, and the action goes to the
            // listeners.
            case STOP_PICTURE:
            case STOP_SHARE: {
                ScreenshareModule screenshareModule = call.getScreenshare();

                if (!(screenshareModule.getProducer() instanceof ScreencastManager)) {
                    break;
                }
            }
            // The audio display flag is cleared first. The screencast is stopped here only when
            // the call screen is hidden, and otherwise the action is left to the visible screen.
            case STOP_SCREENCAST: {
                scenarioConfig.display.audio = false;
                if (!isActivityShowing(CallActivity.class)) {
                    stopScreencast(call);
                    return true;
                }
                break;
            }
            // The checks run in order, and the first one that fails answers and consumes the
            // action. An AR screen already showing answers AR_STARTED. Otherwise AR_START_IGNORED
            // is sent with a reason: unknown ARCore state, unsupported device, call screen hidden,
            // local video off, or a camera other than the back one.
            case AR_START: {
                if (isActivityShowing(Universal.getArManager().getActivityClass())) {
                    DataChannelAction.AR_STARTED.send(dataChannel);
                    return true;
                }
                if (Universal.getArManager().getArCoreState() == ArCoreState.UNKNOWN) {
                    DataChannelAction.AR_START_IGNORED.send(dataChannel, ArIgnored.UNKNOWN.toJson());
                    return true;
                }
                if (Universal.getArManager().isArCoreUnsupported()) {
                    DataChannelAction.AR_START_IGNORED.send(dataChannel, ArIgnored.UNSUPPORTED.toJson());
                    return true;
                }
                if (!isActivityShowing(CallActivity.class)) {
                    DataChannelAction.AR_START_IGNORED.send(dataChannel, ArIgnored.BACKGROUND.toJson());
                    return true;
                }
                if (!call.getVideo().isSending()) {
                    DataChannelAction.AR_START_IGNORED.send(dataChannel, ArIgnored.CAMERA_OFF.toJson());
                    return true;
                }
                // CameraSource.BACK is the capture value buildCallOptions sets for REAR, so AR
                // starts only from that camera.
                if (call.getParameters().getCameraSource() != VideoModule.CameraSource.BACK) {
                    DataChannelAction.AR_START_IGNORED.send(dataChannel, ArIgnored.CAMERA_SOURCE.toJson());
                    return true;
                }
                // Only when every check passes is the parsed ArStart stored as the display's AR
                // config. AR_STOP later reads this config, and the action continues to the
                // listeners.
                scenarioConfig.display.arConfig = ArConfig.with(JsonMapper.fromJson(ArStart.class, valueHolder.value));
                break;
            }

            // With no stored config there is nothing to stop, so AR_STOPPED is answered at once.
            // Otherwise capabilities are preset and the config is cleared. AR_STOPPED is sent here
            // only if the AR screen is hidden, and a showing AR screen gets the action as a
            // listener.
            case AR_STOP: {
                if (scenarioConfig.display.arConfig == null) {
                    DataChannelAction.AR_STOPPED.send(dataChannel);
                    return true;
                }
                CapabilityManager.getInstance().presetAddAll();
                scenarioConfig.display.arConfig = null;
                if (!isActivityShowing(Universal.getArManager().getActivityClass())) {
                    DataChannelAction.AR_STOPPED.send(dataChannel);
                    return true;
                }
                break;
            }
        }

        // Reached by actions not consumed above, including actions that have no case.
        dispatchToListeners(action, valueHolder.value);

        return false;
    }

    /**
     * Searches the listeners for a live instance of the class. Entries that are WeakReferences are
     * unwrapped first, instances that are finishing or changing configuration do not count, and a
     * null class gives false.
     */
    private boolean isActivityShowing (Class<? extends Activity> clazz) {
        if (clazz == null) return false;
        synchronized (listeners) {
            for (Object listener : listeners) { // try to find an activity with the correct class
                if (listener instanceof WeakReference) {
                    listener = ((WeakReference<?>) listener).get();
                }

                if (clazz.isInstance(listener)) {
                    Activity activity = (Activity) listener;

                    if (activity.isChangingConfigurations() || activity.isFinishing()) {
                        continue;
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A non-empty title means a web share, which is marked WEB and not torn down. Otherwise the
     * sharing flag is cleared, and ScreenshareEndedEvent is posted only when sharing was set and
     * call.getVideo().isSending() is false.
     */
    private void updateScreencastState (Call call) {
        ScreenshareModule screenshareModule = call.getScreenshare();

        if (!TextUtils.isEmpty(scenarioConfig.display.title)) { // web share
            scenarioConfig.display.uiOptions = ShareType.WEB;
        } else {
            scenarioConfig.display.uiOptions = null;

            if (scenarioConfig.display.sharing) {
                scenarioConfig.display.sharing = false;
                if (!call.getVideo().isSending()) {
                    rtcc.bus().post(new ScreenshareEndedEvent(call));
                }
            }
            // Runs for every non-web share, even when the sharing flag was already false, so the
            // producer is released and the module stopped in that branch.
            screenshareModule.releaseProducer();
            screenshareModule.stop();
        }
    }

    /**
     * Sends the string's bytes, encoded with the platform default charset, to one participant. A
     * false result is only logged and not retried.
     */
    protected static void sendDataChannelMessage (String participant, String data) {
        if (!Rtcc.instance().dataChannel().send(data.getBytes(), 0, participant)) {
            Universal.getLog().error("Error while sending DataChannel message to `" + participant + "` payload: `" + data + "`");
        }
    }

    private void stopScreencast (Call call) {
        // On API levels below 21 the step only replies STOPPED_SCREENCAST and returns.
        if (Build.VERSION.SDK_INT < 21) {
            DataChannelAction.STOPPED_SCREENCAST.send(dataChannel);
            return;
        }

        boolean success = true;

        ScreenshareModule screenshareModule = call.getScreenshare();

        boolean sending = screenshareModule.isSending();
        ScreenshareProducer producer = screenshareModule.getProducer();
        Call.CallParameters parameters = call.getParameters();
        parameters.getExtras();
        ShareType shareType = scenarioConfig.display.uiOptions;

        // Only a screen share that is sending, comes from ScreencastManager and has type SCREEN is
        // torn down: the projection is reset, the share type cleared, and updateScreencastState
        // releases the producer. On that path no STOPPED_SCREENCAST is sent here. Any other
        // combination, such as a WEB share or nothing sending, just replies STOPPED_SCREENCAST.
        if (sending && producer instanceof ScreencastManager && shareType == ShareType.SCREEN) {
            ScreencastManager.resetProjection(context);
            scenarioConfig.display.uiOptions = null;

            updateScreencastState(call);
        } else {
            success = false;
        }

        if (!success) {
            DataChannelAction.STOPPED_SCREENCAST.send(dataChannel);
        }
    }

    /**
     * Called after mute and audio route events. Unlike dispatchToListeners, it notifies every
     * listener, including finishing activities.
     */
    private void notifyListenersStateChanged() {
        synchronized (listeners) {
            for (CallStepListener listener : listeners) {
                listener.onStateChanged();
            }
        }
    }

    @Override
    public void onUnbound() {
        super.onUnbound();
    }

    /**
     * Undoes onBind; the device listener is removed before the DeviceManager is stopped.
     */
    @Override
    protected void onFinish() {
        // Listeners are cleared first, before the step leaves the bus and stops the binding,
        // monitoring and USB manager.
        clearListeners();

        Universal.unregister(this);
        this.callStepBinding.stop();
        DeviceMonitoring.stop(deviceMonitoring);
        DeviceManager.instance(context).removeDeviceListener(this);
        DeviceManager.instance(context).stop();
    }

    @Override
    protected void showLoadingScreen() {
        // Acts only while connected or after network loss. Without an active call the base loading
        // screen is shown, and with one the call screen is opened instead. Any other status shows
        // nothing.
        Call call = rtcc.call().getCall();
        final Rtcc.Status status = rtcc.status();
        if ((status == Rtcc.Status.CONNECTED) || (status == Rtcc.Status.NETWORK_LOST)) {
            if (call == null || call.getStatus() != Call.CallStatus.ACTIVE) {
                super.showLoadingScreen();
            } else {
                CallActivity.launch(context);
            }
        }
    }

    @Override
    protected void onRun() {
        // Starts the ARCore availability check whose state AR_START reads later, then binds the
        // service. The flow continues in onServiceConnected.
        Universal.getArManager().checkArCoreAvailability();
        bindService();
    }

    /**
     * Answers an incoming call with parameters built from the call context.
     */
    protected void applyCallOptions (Call call) {
        Call.CallParameters callParameters = buildCallOptions();
        call.accept(callParameters);
    }

    /**
     * Places an outgoing call to the given uid with the same parameters.
     */
    protected void dial (String userId) {
        Call.CallParameters callParameters = buildCallOptions();
        rtcc.call().callUid(userId, callParameters);
    }

    /**
     * Sends the same parameters to a meeting point instead of placing a direct call.
     */
    protected void joinMeeting (MeetingPoint meetingPoint) {
        Call.CallParameters callParameters = buildCallOptions();
        meetingPoint.sendParameters(callParameters);
    }

    protected Call.CallParameters buildCallOptions () {
        Call.CallParameters params = new Call.CallParameters();

        // Only SD and MD set a profile; any other value keeps the CallParameters default.
        switch (scenarioConfig.getVideoProfile()) {
            case SD:
                params.setVideoProfile(VideoModule.VideoProfile.QVGA);
                break;
            case MD:
                params.setVideoProfile(VideoModule.VideoProfile.VGA);
                break;
        }

        // A null capture turns video off, FRONT and REAR choose the camera, and any other value
        // keeps the default source.
        Usecase.VideoCapture videoCapture = scenarioConfig.getVideoCapture();

        if (videoCapture == null) {
            params.setVideo(false);
        } else {
            switch (videoCapture) {
                case FRONT:
                    params.setCameraSource(VideoModule.CameraSource.FRONT);
                    break;
                case REAR:
                    params.setCameraSource(VideoModule.CameraSource.BACK);
                    break;
            }
        }

        // Overrides the earlier setVideo call. Video is on only when camera is TRUE and a capture
        // is set, and null counts as off. Audio is on only when muted is FALSE, so a null muted
        // setting also sends no audio. For example, camera true, capture REAR and muted null give
        // video from the back camera with audio off.
        Boolean camera = scenarioConfig.getCamera();
        params.setVideo(camera != null && camera && videoCapture != null);

        Boolean muted = scenarioConfig.getMuted();
        params.setAudio(muted != null && !muted);

        return params;
    }

    public UvcProducer getCallView() {
        return callView;
    }

    /**
     * Adding the same listener twice has no effect.
     */
    public void addListener (CallStepListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(CallStepListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public CallContext getDelegate() {
        return scenarioConfig;
    }

    @Subscribe
    public void onAudioEvent (AudioEvent event) {
        // Mute changes are reported over the data channel only during an active call, but
        // listeners are notified in every call status.
        if (event.getCall().getStatus() == Call.CallStatus.ACTIVE) {
            (event.isRecorderMuted() ? DataChannelAction.STARTED_MUTE : DataChannelAction.STOPPED_MUTE).send();
        }
        notifyListenersStateChanged();
    }

    @Subscribe
    public void onAudioRouteEvent (AudioRouteEvent event) {
        // Only the SPEAKER and HEADSET routes are reported. Other routes only notify the
        // listeners.
        switch (event.getRoute()) {
            case SPEAKER:
                DataChannelAction.CHANGED_SOUND_TO_SPEAKER.send(dataChannel);
                break;
            case HEADSET:
                DataChannelAction.CHANGED_SOUND_TO_HEADSET.send(dataChannel);
                break;
        }
        notifyListenersStateChanged();
    }

    @Subscribe
    public void onCallStatusEvent(StatusEvent event) {
        // CREATING registers this step with the context's media, and ENDED unregisters it.
        switch (event.getStatus()) {
            case CREATING:
                scenarioConfig.media.register(this);
                break;
            // When the call becomes active, the step reports an already muted recorder, asks the
            // peer for its IP address, sends device status, opens the call screen and refreshes
            // the notification.
            case ACTIVE: {
                if (event.getCall().getMediaSession().isRecorderMuted()) {
                    DataChannelAction.STARTED_MUTE.send(dataChannel);
                }
                DataChannelAction.GET_IP_ADDRESS.send(dataChannel);
                DeviceMonitoring.notifyStatus(deviceMonitoring);

                CallActivity.launch(Universal.getAppContext());
                requestNotificationUpdate();
                break;
            }
            // When the call ends, the step stops live QR, unregisters media and device monitoring,
            // and lets the layout helper react. It then posts a call report, opens the survey,
            // clears stored snapshots, starts media upload and disconnects.
            case ENDED: {
                MyVideoProducerCameraView.shutdownLiveQr();
                scenarioConfig.media.unregister(this);
                DeviceMonitoring.stop(deviceMonitoring);
                CallLayoutHelper.onCallEnded(event, context);
                rtcc.bus().post(new CallReportEvent(event.getCall()));
                SurveyActivity.start(context, scenarioConfig);
                SnapshotStorage.clear(context);
                Universal.getMediaManager().startUpload();
                rtcc.disconnect();
                break;
            }
        }
        // Every status, including those with no case above, is passed to the report sender.
        ReportSender.onCallStatusChanged(event, scenarioConfig);
    }

    @Subscribe
    public void onDataChannelInbandEvent(DataChannelInBandEvent event) {
        Call call = rtcc.call().getCall();

        // Messages that arrive with no current call are dropped.
        if (call == null) return;

        DataChannelAction.ParameterHolder valueHolder = actionPool.acquire();
        if (valueHolder == null) {
            valueHolder = new DataChannelAction.ParameterHolder();
        }

        // valueOf parses the payload and puts any parameter into the holder. A null action means
        // the payload was not recognized and is ignored, and the holder goes back to the pool in
        // both cases.
        DataChannelAction action = DataChannelAction.valueOf(event.getPayload(), valueHolder);
        if (action != null) {
            Logger log = Universal.getLog();
            if (log.isDebugEnabled()) {
                log.debug("onDataChannelInbandEvent " + action + " " + valueHolder.value);
            }
            handleAction(call, valueHolder, action);
        }
        actionPool.release(valueHolder);
    }

    @Subscribe
    public final void onDataChannelOutOfBandEvent(DataChannelOutOfBandEvent event) {
        // A decline payload shows a toast, opens the URL from params.getVersion() with
        // reason=declined appended, and interrupts the step. The separator depends on existing
        // query parameters: a URL with no query gets ?reason=declined, and one ending in ?a=1 gets
        // &reason=declined.
        if(new String(event.getPayload()).equals("@M2M_DECLINE@")){
            Toast.makeText(context,"The agent declined the request. Please try again later.",Toast.LENGTH_LONG).show();
            if(CallContext.current()!=null && CallContext.current().params.getVersion()!=null) {
                String url = CallContext.current().params.getVersion();
                if(Uri.parse(url).getQueryParameterNames().isEmpty()){
                    url = url+"?reason=declined";
                }else{
                    url = url+"&reason=declined";
                }
                // If no activity can handle the URL, only the stack trace is printed, and the step
                // is interrupted either way.
                try {
                    Intent id_return_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    id_return_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(id_return_intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            Log.d("Ormund", "fin decined");
            interruptStep();
            return;
        }
        // Out-of-band messages use a new holder instead of the pool.
        DataChannelAction.ParameterHolder valueHolder = new DataChannelAction.ParameterHolder();
        DataChannelAction action = DataChannelAction.outOfBandValueOf(event.getPayload(), valueHolder);


        if (action != null) {
            switch (action) {
                case PROPOSITION: {
                    // Propositions that arrive with no current call are dropped entirely.
                    if (rtcc.call().getCall() == null) return;
                    // Only PROPOSITION events whose id is 1337 are parsed; others are ignored.
                    if (event.getId() != 1337) {
                        break;
                    }
                    Proposition proposition = Proposition.fromJson(valueHolder.value, scenarioConfig.usecase);
                    if (proposition != null) {
                        // CREATED replaces the shown proposition. DELETED clears it only when the
                        // ids match, so deleting an older proposition leaves a newer one in place.
                        // Any parsed proposition, whatever its state, is then posted on the bus.
                        if (proposition.is(Proposition.State.CREATED)) {
                            scenarioConfig.display.proposition = proposition;
                        } else if (proposition.is(Proposition.State.DELETED)) {
                            Proposition current = scenarioConfig.display.proposition;
                            if ((current != null) && (current.id() != null) && current.id().equals(proposition.id())) {
                                scenarioConfig.display.proposition = null;
                            }
                        }
                        rtcc.bus().post(proposition);
                    }
                    break;
                }

                default:
                    onUnhandledAction(action);
                    break;
            }
        } else {
            onUnhandledOutOfBand(event);
        }
    }

    /**
     * Hook for parsed out-of-band actions other than PROPOSITION, while onUnhandledOutOfBand gets
     * payloads that parse to no action. Both do nothing here, so subclasses can override them.
     */
    protected void onUnhandledAction(DataChannelAction action) { }

    protected void onUnhandledOutOfBand (DataChannelOutOfBandEvent event) { }

    /**
     * Called from onServiceConnected only once the step is active and Rtcc is CONNECTED.
     */
    protected abstract void onCallReady();

    @Override
    public void onDeviceAttached(Device device) {
        Log.d("CallStep", "onDeviceAttached() called with: device = [" + device + "]");
        // Each attach replaces callView, so with several devices the last one attached wins.
        callView = new UvcProducer(context,device, scenarioConfig);
    }

    @Override
    public void onDeviceDetached(Device device) {
        Log.d("CallStep", "onDeviceDetached() called with: device = [" + device + "]");
        // Devices are compared by reference, so detaching a device other than the current one
        // leaves callView unchanged.
        if (callView != null && callView.getDevice() == device) {
            callView = null;
        }
    }

    @Override
    public void onDevicePermissionGranted(Device device) {
        Log.d("CallStep", "onDevicePermissionGranted() called with: device = [" + device + "]");
    }

    @Override
    public void onDevicePermissionDenied(Device device) { }

    @Subscribe
    public void onParticipantsEvent(ParticipantsEvent event) {
        Call call = event.getCall();

        // Events for calls that are not active are ignored and do not update lastParticipants.
        if (call.getStatus() != Call.CallStatus.ACTIVE) return;

        Participant me = call.getMedia().getLocalParticipant();
        Participant[] participants = event.getParticipants();

        // The step is interrupted only when the participants go from some to none. For example, a
        // first event with zero participants does nothing because lastParticipants is still null,
        // but [A] followed by [] interrupts.
        if ((this.lastParticipants != null) && (this.lastParticipants.length > 0) && (participants.length == 0)) {
            interruptStep();
        }
        this.lastParticipants = participants;

        Usecase.ActiveSpeaker activeSpeaker = scenarioConfig.usecase.getActiveSpeaker();

        // Only an admin locks anyone: HOST locks the local participant, and GUEST locks the first
        // participant in the event. A participant who is already locked is left as is.
        if (me.isAdmin() && activeSpeaker != null) {
            switch (activeSpeaker) {
                case HOST: {
                    if (!me.isLocked()) me.lock(true);
                    break;
                }

                case GUEST: {
                    if (participants.length > 0) {
                        Participant participant = participants[0];
                        if (!participant.isLocked()) participant.lock(true);
                    }
                    break;
                }
            }
        }
    }

    @Subscribe
    public void onRegistrationEvent (RegistrationEvent event) {
    }

    @Subscribe
    public void onRtccStatus(Rtcc.Status status) {
        // The notification is refreshed on every status change. IDLE unbinds and ends the step
        // with success, and CONNECTED sends device status again.
        requestNotificationUpdate();
        switch (status) {
            case IDLE:
                unbindService();
                succeed();
                break;
            case CONNECTED:
                DeviceMonitoring.notifyStatus(deviceMonitoring);
                break;
        }
    }

    /**
     * Posted when a share that had stopped the local video ends: the video is sent again.
     */
    @Subscribe
    public void onScreenshareEndedEvent(ScreenshareEndedEvent event) {
        event.getCall().getVideo().start();
    }

    @Subscribe
    public void onVideoEvent(VideoEvent event) {
        // A false isSending() clears the reconnecting flag; a true one clears the sharing flag.
        if (!event.isSending()) {
            scenarioConfig.display.reconnecting = false;
        }

        if (event.isSending()) {
            scenarioConfig.display.sharing = false;
        }
    }

    @Subscribe
    public void onVideoProfileEvent(VideoProfileEvent event) {
        // VGA, WVGA and HD_720 all map to VGA, and every other profile maps to QVGA. For example,
        // an HD_720 event sets VGA on the call parameters.
        VideoModule.VideoProfile videoProfile;
        switch (event.getProfile()) {
            case VGA:
            case WVGA:
            case HD_720:
                videoProfile = VideoModule.VideoProfile.VGA;
                break;
            default:
                videoProfile = VideoModule.VideoProfile.QVGA;
                break;
        }

        event.getCall().getParameters().setVideoProfile(videoProfile);

        VideoModule videoModule = event.getCall().getVideo();
        VideoProducer producer = videoModule.getProducer();

        // The producer gets the new profile only when videoModule.isSending() holds and it is one of these
        // two producer types.
        if (videoModule.isSending()) {
            if (producer instanceof MyVideoProducerCameraView) {
                ((MyVideoProducerCameraView) producer).setProfile(videoProfile);
            } else if (producer instanceof UvcProducer) {
                ((UvcProducer) producer).setProfile(videoProfile);
            }
        }
    }

    @Override
    protected void interruptStep() {
        // IDLE fails the step. CONNECTING, DISCONNECTING and connected states with no call only
        // disconnect. A call in CREATING, PROCEEDING or ACTIVE is ended with hangup(), a RINGING
        // call with deny().
        switch (rtcc.status()) {
            case IDLE:
                unbindService();
                failWithSteps();
                break;
            case CONNECTING:
                // interrupting when the socket is not yet connected
                rtcc.disconnect();
                break;
            case CONNECTED:
            case NETWORK_LOST:
                Call call = rtcc.call().getCall();
                if (call == null) {
                    rtcc.disconnect();
                    break;
                }
                // cancel / hang-up ongoing call
                scenarioConfig.display.muted = true;

                // The muted display flag is set before any hangup or deny below, and CREATING,
                // PROCEEDING and ACTIVE are all ended with hangup.
                switch (call.getStatus()) {
                    case CREATING:
                    case PROCEEDING:
                    case ACTIVE: {
                        // A conference admin kicks each participant in the list before hanging up.
                        // Non-admins and one-to-one calls just hang up.
                        if (call.isConference()) {
                            Participant admin = call.getMedia().getLocalParticipant();
                            if (admin != null && admin.isAdmin()) {
                                for (Participant participant : call.getMedia().getParticipantList()) {
                                    participant.kick();
                                }
                            }
                        }
                        call.hangup();
                        break;
                    }

                    case RINGING:
                        call.deny();
                        break;

                    // An already ended call only needs the connection closed.
                    case ENDED:
                        rtcc.disconnect();
                        break;

                    // Any other call status leaves the call and connection as they are.
                    default:
                        break;
                }
                break;
            case DISCONNECTING:
                rtcc.disconnect();
                break;
        }
    }

    @Override
    protected void onBind(Scenario scenario) {
        // Registration runs in the reverse order of onFinish. The device listener is added before
        // the manager starts, so this step is already listening when the manager begins.
        Universal.register(this);
        callStepBinding.start(scenario);
        DeviceMonitoring.start(deviceMonitoring);
        DeviceManager.instance(context).addDeviceListener(this);
        DeviceManager.instance(context).start();
    }

    @Override
    public void onServiceConnected(ScenarioService scenarioService) {
        super.onServiceConnected(scenarioService);

        // A step that is no longer active ignores the connection that arrives late.
        if (!isState(StepState.ACTIVE)) {
            return;
        }

        // we verify Rtcc status before calling onCallReady
        if (rtcc.status() != Rtcc.Status.CONNECTED) {
            // The service is unbound before the step fails, so a failed step does not keep it
            // bound.
            unbindService();
            fail("CallStep needs a Rtcc Status set to CONNECTED");
            return;
        }
        onCallReady();
    }
}
