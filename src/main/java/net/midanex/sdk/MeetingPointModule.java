/*
 * Tracks meeting points by mpid and turns native status, control and error callbacks into bus
 * events. Callers get points through asAttendee or asHost, which validate the mpid and reuse any
 * stored instance. A point whose creation is under way is referenced by pendingCreate until a
 * status answer with param 1 stores it under the mpid that answer carries. getOrCreate and the
 * three engine callbacks are synchronized on the module, so their map updates do not interleave.
 */
package net.midanex.sdk;

import java.util.HashMap;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.camera.ParamPattern;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.LockEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.meetingpoint.StatusEvent;
import net.midanex.sdk.event.meetingpoint.UpdateEvent;
import net.midanex.sdk.labels.ExceptionFactory;
import net.midanex.sdk.labels.MeetingPointParamNames;
import net.midanex.sdk.labels.MeetingStatusNames;

public class MeetingPointModule {

    private static final Logger log = Logger.getLogger(Logger.Category.MEETING_POINT);

    /**
     * Keyed by mpid, one instance per mpid, shared by asAttendee, asHost and the three callbacks.
     */
    protected final HashMap<String, MeetingPoint> meetingPoints = new HashMap<>();
    /**
     * Point awaiting its mpid; cleared by the param 1 status answer, by a creation error, or by
     * reset.
     */
    protected MeetingPoint pendingCreate;

    private final Rtcc rtcc;

    interface MeetingPointHooks {

        MeetingPointHooks DEFAULT = new MeetingPointHooks(){};
    }

    MeetingPointModule(Rtcc rtcc, MeetingPointHooks hooks) {
        this.rtcc = rtcc;
    }

    /**
     * Maps a native command group and action to the action reported in ErrorEvent. An unlisted
     * action breaks out of its inner switch and an unlisted cmd matches no case, so both end at
     * UNKNOWN. For example, (0x3010, 9) returns LOCK, while (0x3000, 3) returns UNKNOWN.
     */
    private static ErrorEvent.ErrorAction mapError(int cmd, int action) {

        switch (cmd) {

            // global MeetingPoint commands
            case 0x3000: {

                switch (action) {

                    case 1:
                        return ErrorEvent.ErrorAction.CREATE;

                    case 5:
                        return ErrorEvent.ErrorAction.DETAILS;

                    case 2:
                        return ErrorEvent.ErrorAction.UPDATE;

                    case 4:
                        return ErrorEvent.ErrorAction.DELETE;
                }

                break;
            }

            // commands on a specific MeetingPoint
            case 0x3010: {

                switch (action) {

                    case 3: // reject
                        return ErrorEvent.ErrorAction.DENY;

                    case 2:
                        return ErrorEvent.ErrorAction.ACCEPT;

                    case 4:
                        return ErrorEvent.ErrorAction.CANCEL;

                    case 1:
                        return ErrorEvent.ErrorAction.HOST;

                    case 6:
                        return ErrorEvent.ErrorAction.JOIN;

                    case 7:
                        return ErrorEvent.ErrorAction.INVITE;

                    case 5:
                        return ErrorEvent.ErrorAction.STOP;

                    case 8:
                    case 9:
                    case 10:
                        return ErrorEvent.ErrorAction.LOCK;
                }

                break;
            }
        }

        return ErrorEvent.ErrorAction.UNKNOWN;
    }

    // ------------------- public

    private synchronized MeetingPoint getOrCreate(String mpid, boolean attendee) {

        // Synchronized so that two callers asking for the same new mpid cannot each create and
        // store their own instance.
        MeetingPoint meetingPoint = meetingPoints.get(mpid);

        if(meetingPoint == null) {

            meetingPoint = new MeetingPoint(rtcc, MeetingPoint.MeetingPointControl.INSTANCE, mpid, attendee);

            meetingPoints.put(mpid, meetingPoint);

        } else {

            // An existing point keeps its identity but takes the attendee flag of the latest call,
            // so asHost after asAttendee sets it to false.
            meetingPoint.attendee = attendee;
        }

        return meetingPoint;
    }

    /**
     * Throws for a null mpid or a pattern mismatch. Repeated calls with the same mpid return the
     * same instance, with attendee set to true.
     */
    public MeetingPoint asAttendee(String mpid) {

        if (log.isDebugEnabled()) {
            log.debugFormat("asAttendee(%s)", mpid);
        }

        if (mpid == null) {
            throw ExceptionFactory.newNullPointer("[mpid] must not be null");
        }

        if(!ParamPattern.MPID.matches(mpid)) {
            throw ExceptionFactory.newIllegalArgument(String.format("[mpid] must be [%s] but is [%s]", ParamPattern.MPID, mpid));
        }

        return getOrCreate(mpid, true);
    }

    /**
     * Same checks as asAttendee. The returned point is marked with attendee set to false.
     */
    public MeetingPoint asHost(String mpid) {

        if (log.isDebugEnabled()) {
            log.debugFormat("asHost(%s)", mpid);
        }

        if (mpid == null) {
            throw ExceptionFactory.newNullPointer("[mpid] must not be null");
        }

        if(!ParamPattern.MPID.matches(mpid)) {
            throw ExceptionFactory.newIllegalArgument(String.format("[mpid] must be [%s] but is [%s]", ParamPattern.MPID, mpid));
        }

        return getOrCreate(mpid, false);
    }

    // ------------------- engine callbacks

    synchronized void handleStatusEvent(int param, Object data) {

        // Null data is dropped without a log, since there is no mpid to route it by.
        if(data == null) {

            return;
        }

        // Only DataUrl and DataDetails carry an mpid; any other data type leaves both null and,
        // unless param is 1, the point unresolved.
        MeetingPoint.DataUrl dataUrl = data instanceof MeetingPoint.DataUrl ? (MeetingPoint.DataUrl) data : null;
        MeetingPoint.DataDetails dataDetails = data instanceof MeetingPoint.DataDetails ? (MeetingPoint.DataDetails) data : null;

        MeetingPoint meetingPoint;

        // param 1 answers the pending creation request
        if(param == 1) {

            // The creation answer goes to pendingCreate because the new point is not yet in the
            // map under any mpid.
            meetingPoint = pendingCreate;

        } else if(dataUrl != null) {

            meetingPoint = meetingPoints.get(dataUrl.mpid);

        } else if(dataDetails != null) {

            meetingPoint = meetingPoints.get(dataDetails.mpid);

        } else {

            meetingPoint = null;
        }

        if(meetingPoint == null) {

            log.error("MeetingPoint is [null]");

        } else {

            // Each handled state and param pair returns. An unhandled pair breaks out to the log
            // call after the switch, and DELETED accepts no param at all.
            switch (meetingPoint.getState()) {

                case CREATING:

                    switch (param) {

                        case 1: {

                            // Without a URL the point stays pending, so a later answer or error
                            // can still reach it.
                            if(dataUrl == null) {

                                log.error("Missing [data] to create MeetingPoint");

                            } else {

                                // Stores the point under its new mpid, applies the URL and calls
                                // details(); a later param 5 while still CREATING applies the
                                // details, marks the point CREATED and posts the StatusEvent.
                                pendingCreate = null;
                                meetingPoints.put(dataUrl.mpid, meetingPoint);
                                meetingPoint.applyUrl(dataUrl);
                                meetingPoint.details();
                            }

                            return;
                        }

                        case 5: {

                            meetingPoint.applyDetails(dataDetails);
                            meetingPoint.setState(MeetingPoint.MeetingPointState.CREATED);

                            rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingPointState.CREATED));

                            return;
                        }

                        case 3: {

                            meetingPoint.applyUrl(dataUrl);

                            return;
                        }
                    }

                    break;

                case CREATED:
                case STOPPED:
                case HOSTED:

                    switch (param) {

                        case 2: {

                            meetingPoint.applyUrl(dataUrl);
                            // Refreshes the details after a URL change; a param 5 in these states
                            // applies them and posts an UpdateEvent rather than a StatusEvent.
                            meetingPoint.details();

                            return;
                        }

                        case 4: {

                            meetingPoint.setState(MeetingPoint.MeetingPointState.DELETED);
                            rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingPointState.DELETED));
                            return;
                        }

                        case 5: {

                            meetingPoint.applyDetails(dataDetails);

                            rtcc.bus.post(new UpdateEvent(meetingPoint));

                            return;
                        }

                        case 3: {

                            meetingPoint.applyUrl(dataUrl);

                            return;
                        }
                    }

                    break;

                case DELETED:
                    break;
            }

            log.infoFormat("Invalid [param] [%s] in status [%s]", MeetingPointParamNames.nameOf(param), meetingPoint.getState());
        }
    }

    /**
     * Handles control notifications for the point named by DataControl.mpid; any other data is
     * ignored silently. An unknown mpid is registered from the control data only for params 2, 3,
     * 4, 6 and 7. Any other param for an unknown point is logged and dropped, so params 1, 5 and 8
     * to 10 apply only to points already known.
     */
    synchronized void handleControl(int param, Object data) {

        if(data != null && data instanceof MeetingPoint.DataControl) {

            final MeetingPoint.DataControl control = (MeetingPoint.DataControl) data;

            MeetingPoint meetingPoint = meetingPoints.get(control.mpid);

            if(meetingPoint == null) {

                switch (param) {

                    case 2:
                    case 3:
                    case 4:
                    case 6:

                        // For these params, an outbound call still CREATING is hung up when the
                        // user is a SixDigitsUser, before the new point is registered.
                        final Call call = rtcc.call().getCall();

                        final User user = rtcc.user();
                        if (call != null && call.getStatus() == Call.CallStatus.CREATING && call.getType() == Call.CallType.CALL_OUTBOUND &&
                                user != null && user instanceof User.SixDigitsUser) {

                            log.info("Incoming MeetingPoint detected! It will replace the current sixdigits call");
                            call.hangup();
                        }

                        break;

                    // Param 7 registers the point without touching the current call.
                    case 7:

                        break;

                    default:

                        log.error("MeetingPoint is [null]");
                        return;
                }

                meetingPoint = new MeetingPoint(rtcc, MeetingPoint.MeetingPointControl.INSTANCE, control);
                meetingPoints.put(meetingPoint.getMpid(), meetingPoint);
            }

            switch (param) {

                case 1: {
                    meetingPoint.setState(MeetingPoint.MeetingPointState.HOSTED);

                    rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingPointState.HOSTED));
                    break;
                }

                case 5: {

                    // Only a HOSTED point goes back to CREATED. The posted event reports STOPPED
                    // in every case, and the stored state is never set to STOPPED here.
                    if(meetingPoint.getState() == MeetingPoint.MeetingPointState.HOSTED) {

                        meetingPoint.setState(MeetingPoint.MeetingPointState.CREATED);
                    }

                    rtcc.bus.post(new StatusEvent(meetingPoint, MeetingPoint.MeetingPointState.STOPPED));
                    break;
                }

                case 6: {

                    rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.RequestType.JOIN, control.uid, control.displayname));
                    break;
                }

                case 7: {

                    rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.RequestType.INVITE, control.uid, control.displayname));
                    break;
                }

                case 3: {

                    rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.RequestType.DENY, control.uid, control.displayname));
                    break;
                }

                case 2: {

                    rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.RequestType.ACCEPT, control.uid, control.displayname));
                    break;
                }

                case 4: {

                    rtcc.bus.post(new RequestEvent(meetingPoint, RequestEvent.RequestType.CANCEL, control.uid, control.displayname));
                    break;
                }

                // access mode changes
                case 8:
                case 9:
                case 10: {

                    // setAccessMode receives the raw param; the event then carries whatever mode
                    // the point reports back, not the param itself.
                    meetingPoint.setAccessMode(param);

                    rtcc.bus.post(new LockEvent(meetingPoint, meetingPoint.getAccessMode()));

                    break;
                }

                default: {

                    log.infoFormat("Invalid [param] [%s] in status [%s]", MeetingStatusNames.nameOf(param), meetingPoint.getState());
                }
            }
        }
    }

    /**
     * A known mpid gets an ErrorEvent with the action from mapError. An unknown mpid is charged to
     * pendingCreate as a CREATE error, whatever cmd and action were, and the pending point is
     * released. With nothing pending, the error is only logged.
     */
    synchronized void handleError(int cmd, int action, String mpid, String message) {

        MeetingPoint meetingPoint = meetingPoints.get(mpid);

        if(meetingPoint == null) {

            final MeetingPoint pendingCreate = this.pendingCreate;

            if(pendingCreate != null) {

                rtcc.bus.post(new ErrorEvent(pendingCreate, ErrorEvent.ErrorAction.CREATE, message));

                this.pendingCreate = null;

            } else {

                log.errorFormat("Error: but unknown MeetingPoint mpid=%s cmd=%x action=%x message=%s", mpid, cmd, action, message);
            }

        } else {

            rtcc.bus.post(new ErrorEvent(meetingPoint, mapError(cmd, action), message));
        }
    }

    // ------------------ teardown/reset

    void reset() {

        // After this, callbacks for earlier mpids find nothing in the map, and a param 1 status
        // answer has no point to resolve.
        meetingPoints.clear();
        pendingCreate = null;
    }
}
