package net.midanex.sdk;

import static net.midanex.sdk.labels.Preconditions.requireCallPresent;
import static net.midanex.sdk.labels.Preconditions.requireMeetingPointStatusOneOf2;
import static net.midanex.sdk.labels.Preconditions.requireNoCall;
import static net.midanex.sdk.labels.Preconditions.requireRtccStatus;

import net.midanex.sdk.Call.CallBackend;
import net.midanex.sdk.Call.CallParameters;
import net.midanex.sdk.Call.CallType;
import net.midanex.sdk.Rtcc.Status;
import net.midanex.sdk.User.ExternalUser;
import net.midanex.sdk.User.InternalUser;
import net.midanex.sdk.User.SixDigitsUser;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ParamPattern;
import net.midanex.sdk.event.call.ProgressivexStopEvent;
import net.midanex.sdk.labels.ExceptionFactory;

/**
 * Creates a {@link Call}.
 *
 * <p>Sends a call request to a uid or mpid and manages a single {@link Call}.</p>
 *
 * @see CallParameters
 */
public class CallCreator {
    /**
     * Null arguments throw, but every state or permission failure in this class is only logged and
     * makes the call a no-op, so callers get no exception for it.
     */
    private static final Logger logger = Logger.getLogger(Logger.Category.CALL);

    private final Rtcc rtcc;
    final CallBridge bridge;

    /** Currently managed {@link Call} */
    Call call;

    /**
     * @see Rtcc#call()
     */
    CallCreator(/* @NonNull */ Rtcc rtcc, /* @NonNull */ CallBridge bridge) {
        this.rtcc = rtcc;
        this.bridge = bridge;
    }

    /**
     * Creates a {@link CallType#CALL_OUTBOUND} call to a destination uid.
     *
     * @param uid The uid of the endpoint to call
     * @param parameters The call parameters
     * @see #callMeetingPoint(MeetingPoint, CallParameters)
     */
    private void createForUid(/* @NonNull */ String uid, /* @NonNull */ CallParameters parameters) {
        logger.debugFormat("create(uid=%s, parameters=%s)", uid, parameters);
        // A null uid or parameters throws. A uid that fails ParamPattern.UID is only logged and
        // returns, with no call created.
        if (null == uid) {
            throw ExceptionFactory.newNullPointer("[uid] must not be null");
        }
        if (null == parameters) {
            throw ExceptionFactory.newNullPointer("[parameters] must not be null");
        }
        if (!ParamPattern.UID.matches(uid)) {
            logger.errorFormat("[uid] must be [%s] but is [%s]", ParamPattern.UID, uid);
            return;
        }
        // Without a user, no call is attempted and nothing is logged here. The precondition
        // helpers below do log their own failures.
        User user = rtcc.user();
        if (null == user) {
            return;
        }
        // The connection check runs before the single-call check, so a disconnected client reports
        // the status failure even when a call already exists.
        if (!requireRtccStatus(logger, rtcc, Status.CONNECTED)) {
            return;
        }
        if (!requireNoCall(logger, this.rtcc)) {
            return;
        }

        // Each user type may reach different targets. this.call is assigned before the bridge
        // request so that onCallEvent attaches the first native event to this Call instead of
        // building a new one.
        if (user instanceof InternalUser) {
            this.call = new Call(this.rtcc, this, CallBackend.DEFAULT, uid, CallType.CALL_OUTBOUND, parameters);
            // uidType 0 selects createCall and 1 selects createCallExternal. Any other value only
            // logs an error, and the Call assigned above remains the current call.
            final int uidType = parameters.getUidType();
            switch (uidType) {
                case 0: {
                    bridge.createCall(uid);
                    break;
                }
                case 1: {
                    bridge.createCallExternal(uid);
                    break;
                }
                default: {
                    logger.errorFormat("Unknown [uidType] defined in parameters [%d]", uidType);
                    break;
                }
            }
        } else if (user instanceof SixDigitsUser) {
            // A SixDigitsUser may only call its own pin. The Call is keyed by the pin, which
            // equals uid on this branch.
            final String pin = ((SixDigitsUser) user).getPin();
            if (uid.equals(pin)) {
                this.call = new Call(this.rtcc, this, CallBackend.DEFAULT, pin, CallType.CALL_OUTBOUND, parameters);
                bridge.createCallSixDigits(pin);
            } else {
                logger.errorFormat("[SixDigits] user only allowed to call its pin [%s]", pin);
            }
        } else if (user instanceof ExternalUser) {
            // An ExternalUser may only call its parent uid. Any other target is logged and no Call
            // is created.
            final String parent = ((ExternalUser) user).getExternalUid();
            if (uid.equals(parent)) {
                this.call = new Call(this.rtcc, this, CallBackend.DEFAULT, uid, CallType.CALL_OUTBOUND, parameters);
                bridge.createCall(uid);
            } else {
                logger.errorFormat("[External] user only allowed to call its parent [%s]", parent);
            }
        } else {
            logger.errorFormat("Invalid user type [%s]", user.getClass().toString());
        }
    }

    /**
     * Creates a {@link CallType#CONFERENCE_HOST conference host} or {@link CallType#CONFERENCE_ATTENDEE
     * attendee} call to a {@link MeetingPoint}, depending on whether the local user hosts it.
     *
     * @param point the meeting point to call
     * @param parameters the call parameters
     */
    private void createForMeetingPoint(/* @NonNull */ MeetingPoint point, /* @NonNull */ CallParameters parameters) {
        logger.debugFormat("create(mp=%s, parameters=%s)", point, parameters);
        // A null point, mpid or parameters throws before any connection or meeting point state is
        // checked.
        if (null == point) {
            throw ExceptionFactory.newNullPointer("[mp] must not be null");
        }
        final String mpid = point.getMpid();
        if (null == mpid) {
            throw ExceptionFactory.newNullPointer("[mpid] must not be null");
        }
        if (null == parameters) {
            throw ExceptionFactory.newNullPointer("[parameters] must not be null");
        }
        if (!requireRtccStatus(logger, this.rtcc, Status.CONNECTED)) {
            return;
        }
        // Only a meeting point in the CREATED or HOSTED state can be called.
        if (!requireMeetingPointStatusOneOf2(logger, point, MeetingPoint.MeetingPointState.CREATED,
                MeetingPoint.MeetingPointState.HOSTED)) {
            return;
        }
        if (!requireNoCall(logger, this.rtcc)) {
            return;
        }
        // isHost picks the CallType. In both branches the Call is kept when the bridge refuses,
        // and the refusal is reported on it through updateStatus(28993).
        if (point.isHost()) {
            if (logger.isDebugEnabled()) {
                logger.debugFormat("call(mpid=%s, parameters=%s) as host", mpid, parameters);
            }
            this.call = new Call(this.rtcc, this, CallBackend.DEFAULT, mpid, CallType.CONFERENCE_HOST, parameters);
            if (!bridge.createCallHost(mpid)) {
                call.updateStatus(28993);
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debugFormat("call(mpid=%s, parameters=%s) as attendee", mpid, parameters);
            }
            this.call = new Call(this.rtcc, this, CallBackend.DEFAULT, mpid, CallType.CONFERENCE_ATTENDEE, parameters);
            if (!bridge.createCallAttendee(mpid)) {
                call.updateStatus(28993);
            }
        }
    }

    /**
     * Creates a {@link CallType#CONFERENCE_HOST conference host} call named "mirroring".
     *
     * @param parameters the call parameters
     */
    private void mirroring(/* @NonNull */final CallParameters parameters) {
        logger.debugFormat("mirroring(parameters=%s)", parameters);
        if (null == parameters) {
            throw ExceptionFactory.newNullPointer("[parameters] must not be null");
        }
        // Make sure there's a user
        if (null == rtcc.user()) {
            return;
        }
        // Make sure we are at least connected
        if (!requireRtccStatus(logger, rtcc, Status.CONNECTED)) {
            return;
        }
        if (!requireNoCall(logger, this.rtcc)) {
            return;
        }
        // The fixed name "mirroring" takes the place of a uid or mpid as the Call target.
        this.call = new Call(this.rtcc, this, CallBackend.DEFAULT, "mirroring", CallType.CONFERENCE_HOST, parameters);
        bridge.createCallMirroring();
    }

    // ---
    // Public assets
    // ---

    /**
     * Calls a uid.
     *
     * @param uid The uid of the endpoint to call
     * @param parameters The call parameters
     */
    public /* @StatusBroadcastEvent */ void callUid(/* @NonNull */ String uid,
                                                   /* @NonNull */ CallParameters parameters) {
        createForUid(uid, parameters);
    }

    /**
     * Calls a {@link MeetingPoint}, as host if the local user hosts it, as attendee otherwise.
     *
     * @param point the meeting point
     * @param parameters the call parameters
     */
    public /* @StatusBroadcastEvent */ void callMeetingPoint(/* @NonNull */ MeetingPoint point,
                                                            /* @NonNull */ CallParameters parameters) {
        createForMeetingPoint(point, parameters);
    }

    /**
     * @return the current {@link Call}, or null if there is none
     * @see Call
     */
    public /* Nullable */ Call getCall() {
        return this.call;
    }

    // ---
    // Package local
    // ---

    /**
     * Handles a call event for the given call id.
     */
    void onCallEvent(int event, int callId, int data, /* @Nullable */ String text) {
        // Catch call id mismatch
        if (this.call != null) {
            // A callId of -1 means the call is not yet bound, so the first event's id is adopted.
            // Later events carrying another id are dropped.
            if (this.call.callId == -1) {
                this.call.callId = callId;
            } else if (this.call.callId != callId) {
                logger.errorFormat("Wrong call id, expected [%d] but has [%d]", this.call.callId, callId);
                return;
            }
        }
        // Make sure call exists, except for create event
        if (this.call == null) {
            // With no current Call, only event 24832 is accepted. It builds the Call from callId
            // and text and then still reaches onCreated below.
            if (event != 24832) {
                logger.warn("A [call] must exist");
                return;
            }
            this.call = new Call(this.rtcc, this, CallBackend.DEFAULT, callId, text);
        }
        // Manage call event types
        switch (event) {
            case 24832: {
                this.call.onCreated(callId, data, text);
                break;
            }
            case 28928: {
                // These three data values are recording states for the recording module instead of
                // becoming the call status.
                if (data == 29088 ||
                        data == 29089 ||
                        data == 29104) {
                    call.participants.floorController.onNativeState(data);
                } else {
                    this.call.updateStatus(data);
                }
                break;
            }
            case 29440: {
                this.call.setSipId(text);
                break;
            }
            case 29952: {
                // Only bit 0x200 is read. When set, it mutes the call. This handler never unmutes
                // it.
                if ((data & 0x200) == 0x200) {
                    this.call.setMuted(true);
                }
                break;
            }
            default:
                break;
        }
    }

    /* JNI Controllable */

    void setLocalAudio(boolean enabled) {
        // Every JNI-driven setter below is ignored, after the precondition logs, when no call is
        // present.
        if (requireCallPresent(logger, this.call)) {
            if (enabled) {
                this.call.audio.onStart();
            } else {
                this.call.audio.onStop();
            }
        }
    }

    void setVolume(int percent) {
        if (requireCallPresent(logger, this.call)) {
            this.call.audio.setPlayoutSampleRate(percent);
        }
    }

    void setAudioRoute(int route) {
        if (requireCallPresent(logger, this.call)) {
            this.call.audio.setRecordSampleRate(route);
        }
    }

    void setVideoScale(float x, float y, int fit) {
        if (requireCallPresent(logger, this.call)) {
            this.call.screenshare.dispatchPointer(x, y, fit);
        }
    }

    void setProgressive(int event, int stream) {
        if (requireCallPresent(logger, this.call)) {
            // 37635 starts a screenshare, 37636 stops it
            switch (event) {
                // Stream 37377 maps to sending, 37378 to receiving and 37379 to both. Other stream
                // values are ignored.
                case 37635: {
                    switch (stream) {
                        case 37377: {
                            this.call.screenshare.setSending(true);
                            break;
                        }
                        case 37378: {
                            this.call.screenshare.setReceiving(true);
                            break;
                        }
                        case 37379: {
                            this.call.screenshare.setReceiving(true);
                            this.call.screenshare.setSending(true);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 37636: {
                    // The stop event is posted before the flags change, and for every stream
                    // value, including unrecognised ones.
                    this.rtcc.bus.post(new ProgressivexStopEvent());
                    switch (stream) {
                        case 37377: {
                            this.call.screenshare.setSending(false);
                            break;
                        }
                        case 37378: {
                            this.call.screenshare.setReceiving(false);
                            break;
                        }
                        case 37379: {
                            this.call.screenshare.setReceiving(false);
                            this.call.screenshare.setSending(false);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    void setRecording(int state) {
        if (requireCallPresent(logger, this.call)) {
            this.call.video.setProfileId(state);
        }
    }

    void setRemoteVideo(int event, int stream) {
        if (requireCallPresent(logger, this.call)) {
            // 37424 is a request, 37440 a release
            if ((event == 37424) || (event == 37440)) {
                boolean isRequest = (event == 37424);
                // Here 37377 selects sending, 37378 receiving and 37379 both. isRequest is true
                // for 37424 and false for 37440.
                switch (stream) {
                    case 37377: {
                        this.call.video.setSending(isRequest);
                        break;
                    }
                    case 37378: {
                        this.call.video.setReceiving(isRequest);
                        break;
                    }
                    case 37379: {
                        this.call.video.setVideoState(isRequest);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates a mirroring call.
     *
     * @param parameters the call parameters
     * @see #mirroring(CallParameters)
     */
    public void mirror(/* @NonNull */ CallParameters parameters) {
        mirroring(parameters);
    }

    /**
     * Clears current call
     */
    void clear() {
        // Only the reference is dropped. Nothing on the Call is stopped here.
        this.call = null;
    }

    // ---
    // Bridge
    // ---

    /**
     * JNI calls
     *
     * @see Jni
     */
    interface CallBridge {
        boolean createCallAttendee(/* @NonNull */ String mpid);

        boolean createCall(/* @NonNull */ String uid);

        boolean createCallHost(/* @NonNull */ String mpid);

        boolean createCallExternal(/* @NonNull */ String sip);

        boolean createCallMirroring();

        boolean createCallSixDigits(/* @Nullable */ String pin);

        /** Default/singleton bridge instance */
        /* @NonNull */ CallBridge INSTANCE = new CallBridge() {
            @Override
            public boolean createCallAttendee(/* @NonNull */ String mpid) {
                return Jni.nCreateCallAttendee(mpid);
            }

            @Override
            public boolean createCall(/* @NonNull */ String uid) {
                return Jni.nCreateCall(uid);
            }

            @Override
            public boolean createCallHost(/* @NonNull */ String mpid) {
                return Jni.nCreateCallHost(mpid);
            }

            @Override
            public boolean createCallExternal(/* @NonNull */ String sip) {
                return Jni.nCreateCallExternal(sip);
            }

            @Override
            public boolean createCallMirroring() {
                return Jni.nCreateCallMirroring();
            }

            @Override
            public boolean createCallSixDigits(/* @Nullable */ String pin) {
                return Jni.nCreateCallSixDigits(pin);
            }
        };
    }

}
