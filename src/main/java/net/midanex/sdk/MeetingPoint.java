/*
 * Represents one meeting point and turns actions on it into native control requests. The action
 * methods accept, details, host, join and list first check that Rtcc is connected, then the host
 * or attendee role (accept skips this), then that the state is in an allowed set. If a check fails
 * they log and return quietly; otherwise they call MeetingPointControl, whose default instance
 * forwards to Jni with the action's integer code. The state, access mode and mpid are changed from
 * outside through setState, setAccessMode, applyDetails and applyUrl, and the Data holder classes
 * carry server values into Java.
 */
package net.midanex.sdk;

import static net.midanex.sdk.Jni.nControlMeetingPoint;
import static net.midanex.sdk.Jni.nGetMeetingPoint;
import static net.midanex.sdk.labels.ExceptionFactory.newNullPointer;
import static net.midanex.sdk.labels.Preconditions.requireAttendee;
import static net.midanex.sdk.labels.Preconditions.requireHost;
import static net.midanex.sdk.labels.Preconditions.requireMeetingPointStatusOneOf2;
import static net.midanex.sdk.labels.Preconditions.requireMeetingPointStatusOneOf3;
import static net.midanex.sdk.labels.Preconditions.requireRtccStatus;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ParamPattern;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MeetingPoint {

    private final static Logger LOG = Logger.getLogger(Logger.Category.MEETING_POINT);

    private final Rtcc rtcc;

    private final MeetingPointControl control;

    // Identifies the meeting point in every control request. applyDetails and applyUrl overwrite
    // it with the server's value.
    private String mpid;

    public boolean isAttendee() {
        return attendee;
    }

    // Decides the role, since isHost is simply its negation. A meeting point built from
    // DataControl never sets this field, so it counts as a host.
    public boolean attendee;

    // Starts as CREATING, but both constructors move it to CREATED. After that only setState
    // changes it.
    MeetingPointState state = MeetingPointState.CREATING;

    private MeetingPointAccessMode accessMode = MeetingPointAccessMode.UNKNOWN;

    // Builds a meeting point from a DataControl. Only mpid is used, uid and displayname are
    // ignored, and attendee stays false.
    protected MeetingPoint(
            Rtcc rtcc,
            MeetingPointControl control,
            DataControl data
    ) {
        this.rtcc = rtcc;
        this.control = control;
        mpid = data.mpid;
        state = MeetingPointState.CREATED;
    }

    // Builds a meeting point for a known mpid with an explicit role.
    protected MeetingPoint(
            Rtcc rtcc,
            MeetingPointControl control,
            String mpid,
            boolean attendee
    ) {
        this.rtcc = rtcc;
        this.control = control;
        this.mpid = mpid;
        this.attendee = attendee;
        state = MeetingPointState.CREATED;
    }

    /**
     * Hands the call parameters to the call for this meeting point.
     *
     * @param params call parameters
     */
    public void sendParameters(Call.CallParameters params) {
        // No connection, role or state check happens here, and the call object decides what to do
        // with the parameters. A null params fails fast with a NullPointerException.
        if (params == null) {
            throw newNullPointer("[parameters] must not be null");
        }
        rtcc.call().callMeetingPoint(this, params);
    }

    // Accepts the participant with the given uid, which travels as the text argument of
    // controlWithText. A null uid throws, while a disconnected Rtcc, a state other than HOSTED or
    // CREATED, or a uid that does not match ParamPattern.UID only logs and returns.
    public void accept(String uid) {
        if (LOG.isDebugEnabled()) {
            LOG.debugFormat("accept(%s)", uid);
        }
        if (uid == null) {
            throw newNullPointer("[uid] must not be null");
        }

        // check initial conditions
        if (!requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!requireMeetingPointStatusOneOf2(LOG, this, MeetingPointState.HOSTED,
                MeetingPointState.CREATED)) {
            return;
        }

        // params first time
        if (!ParamPattern.UID.matches(uid)) {
            // The pattern check is reached only after the connection and state checks have passed.
            LOG.errorFormat("[uid] must be [%s] but is [%s]", ParamPattern.UID, uid);
            return;
        }

        control.controlWithText(mpid, MeetingPointAction.ACCEPT, uid);
    }

    void applyDetails(@Nullable DataDetails details) {
        // Null details are ignored. Otherwise the details are logged and mpid takes the server's
        // value.
        if (details == null) {
            return;
        }
        LOG.debug(details.toString());
        mpid = details.mpid;
        String title = details.title;
        String location = details.location;
        int startTime = details.startTime;
        int endTime = details.endTime;
        MeetingPointType type = details.type;
    }

    void applyUrl(@Nullable DataUrl url) {
        // A null url is ignored. Otherwise it is logged and mpid takes the server's value.
        if (url == null) {
            return;
        }
        LOG.debug(url.toString());
        mpid = url.mpid;
        String hostUrl = url.hostUrl;
        String attendeeUrl = url.attendeeUrl;
    }

    // Asks the native layer for the meeting point's details without returning anything here.
    // Unlike the other actions it is also allowed in the CREATING state.
    public void details() {
        LOG.debug("details()");

        // check initial conditions
        if (!requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!requireHost(LOG, this)) {
            return;
        }
        if (!requireMeetingPointStatusOneOf3(LOG, this, MeetingPointState.CREATING,
                MeetingPointState.HOSTED, MeetingPointState.CREATED)) {
            return;
        }

        control.getMeetingPoint(mpid);
    }

    // Host-only, and allowed only in HOSTED or CREATED.
    public void host() {
        LOG.debug("host()");

        // check initial conditions
        if (!requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!requireHost(LOG, this)) {
            return;
        }
        if (!requireMeetingPointStatusOneOf2(LOG, this, MeetingPointState.HOSTED,
                MeetingPointState.CREATED)) {
            return;
        }

        control.control(mpid, MeetingPointAction.HOST);
    }

    public String getMpid() {
        return mpid;
    }

    public boolean isHost() {
        return !attendee;
    }

    // The attendee-only counterpart of host, with the same state rule.
    public void join() {
        LOG.debug("join()");

        // check initial conditions
        if (!requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!requireAttendee(LOG, this)) {
            return;
        }
        if (!requireMeetingPointStatusOneOf2(LOG, this, MeetingPointState.HOSTED,
                MeetingPointState.CREATED)) {
            return;
        }

        control.control(mpid, MeetingPointAction.JOIN);
    }

    // Host-only request sent with the LIST code. Any result comes back asynchronously, not from
    // this call.
    public void list() {
        LOG.debug("list()");

        // check initial conditions
        if (!requireRtccStatus(LOG, rtcc, Rtcc.Status.CONNECTED)) {
            return;
        }
        if (!requireHost(LOG, this)) {
            return;
        }
        if (!requireMeetingPointStatusOneOf2(LOG, this, MeetingPointState.HOSTED,
                MeetingPointState.CREATED)) {
            return;
        }

        control.control(mpid, MeetingPointAction.LIST);
    }

    public MeetingPointAccessMode getAccessMode() {
        return accessMode;
    }

    public MeetingPointState getState() {
        return state;
    }

    // Maps the native access-mode integer to the enum: 10 gives DEFAULT, 8 gives LOCKED, 9 gives
    // AUTO_ACCEPT, and any other value, such as 0, gives UNKNOWN.
    void setAccessMode(int intMode) {
        switch (intMode) {
            case 10:
                accessMode = MeetingPointAccessMode.DEFAULT;
                break;
            case 8:
                accessMode = MeetingPointAccessMode.LOCKED;
                break;
            case 9:
                accessMode = MeetingPointAccessMode.AUTO_ACCEPT;
                break;
            default:
                accessMode = MeetingPointAccessMode.UNKNOWN;
        }
    }

    // Enforces no transition rule, so any state may replace any other.
    void setState(MeetingPointState newState) {
        state = newState;
    }

    // Seam between MeetingPoint and the native calls. INSTANCE forwards each method to Jni.
    interface MeetingPointControl {

        MeetingPointControl INSTANCE = new MeetingPointControl() {

            // control sends null as the uid, while controlWithText passes the given uid through.
            @Override
            public void control(String mpid, MeetingPointAction action) {
                nControlMeetingPoint(mpid, action.code, null);
            }

            @Override
            public void controlWithText(String mpid, MeetingPointAction action, String uid) {
                nControlMeetingPoint(mpid, action.code, uid);
            }

            @Override
            public void getMeetingPoint(String mpid) {
                nGetMeetingPoint(mpid);
            }
        };

        void getMeetingPoint(String mpid);

        void control(String mpid, MeetingPointAction action);

        void controlWithText(String mpid, MeetingPointAction action, String uid);
    }

    // Holder for a meeting point's host and attendee links. @Keep stops the shrinker from removing
    // or renaming the class and its protected constructor.
    @Keep
    public final static class DataUrl {

        public final String mpid; // not nullable
        final String hostUrl;
        final String attendeeUrl;

        @Keep
        protected DataUrl(String mpid, String hostUrl, String attendeeUrl) {
            this.mpid = mpid;
            this.hostUrl = hostUrl;
            this.attendeeUrl = attendeeUrl;
        }

        @Override
        public String toString() {
            return "DataUrl{"
                    + "mpid='" + mpid + '\''
                    + ", urlOfHost='" + hostUrl + '\''
                    + ", attendeeUrl='" + attendeeUrl + '\''
                    + '}';
        }
    }

    @Keep
    public final static class DataDetails {

        public final String mpid; // not nullable
        final String title;
        final String location;
        final int startTime;
        final int endTime;
        final MeetingPointType type;

        /**
         * The type integer is decoded here: 1 gives SCHEDULED, 2 gives ADHOC, and any other value
         * gives PERMANENT. This constructor never produces UNKNOWN.
         */
        @Keep
        protected DataDetails(String mpid, int type, String title, String location, int startTime,
                int endTime) {
            this.mpid = mpid;
            this.title = title;
            this.location = location;
            this.startTime = startTime;
            this.endTime = endTime;
            switch (type) {
                case 1:
                    this.type = MeetingPointType.SCHEDULED;
                    break;
                case 2:
                    this.type = MeetingPointType.ADHOC;
                    break;
                default:
                    this.type = MeetingPointType.PERMANENT;
            }
        }

        @Override
        public String toString() {
            return "DataDetails{"
                    + "mpid='" + mpid + '\''
                    + ", type=" + type
                    + ", title='" + title + '\''
                    + ", location='" + location + '\''
                    + ", startTime=" + startTime
                    + ", endTime=" + endTime
                    + '}';
        }
    }

    // Carries an mpid, which is never null, plus an optional uid and display name. The
    // MeetingPoint constructor that takes it uses only mpid.
    @Keep
    public final static class DataControl {

        public final String mpid; // not nullable
        public final String uid; // nullable
        public final String displayname; // nullable

        @Keep
        protected DataControl(String mpid, String uid, String displayname) {
            this.mpid = mpid;
            this.uid = uid; // nullable
            this.displayname = displayname; // nullable
        }

        @Override
        public String toString() {
            return "DataControl{"
                    + "mpid='" + mpid + '\''
                    + ", uid='" + uid + '\''
                    + ", displayname='" + displayname + '\''
                    + '}';
        }
    }

    // Codes sent as the action argument of nControlMeetingPoint. The constant order does not
    // follow the codes (JOIN_WITH_HASH sits third but has 17), so only code may be sent, never
    // ordinal().
    private enum MeetingPointAction {
        HOST(0),
        JOIN(1),
        JOIN_WITH_HASH(17),
        ACCEPT(2),
        DENY(3),
        CANCEL(4),
        STOP(5),
        INVITE(6),
        LOCK(7),
        AUTOACCEPT(8),
        DEFAULT(9),
        LIST(10);

        public final int code;

        MeetingPointAction(int sdkCode) {
            this.code = sdkCode;
        }
    }

    // Set only by setAccessMode. UNKNOWN is both the initial value and the fallback.
    public enum MeetingPointAccessMode {
        UNKNOWN,
        DEFAULT,
        LOCKED,
        AUTO_ACCEPT,
    }

    public enum MeetingPointType {
        UNKNOWN,
        ADHOC,
        PERMANENT,
        SCHEDULED
    }

    // Lifecycle of a meeting point. The action methods allow only CREATED and HOSTED, and details
    // also allows CREATING.
    public enum MeetingPointState {
        CREATING,
        CREATED,
        HOSTED,
        STOPPED,
        DELETED
    }


}
