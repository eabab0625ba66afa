/*
 * Builds case-report updates from call events and posts them to a report API as Retrofit calls
 * queued with enqueue. Public entry points take a CallContext and branch on its role. HOST
 * requests use the current agent's bearer token and updateUserCaseReport; GUEST and ATTENDEE
 * requests use a TokenReference built from ctx.params and updateCaseReport. Several entry points
 * use the room name as the case id and do nothing when it is empty. reportByRole creates the case
 * report and, on success, stores response fields on ctx.params before passing the report id to a
 * ReportCallback; most other sends ignore the outcome through EmptyCallback.
 */
package com.lanmezo.universal.internal.report;

import android.location.Location;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.EmptyCallback;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.TokenReference;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.consent.Consent2;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.ui.ScreencastManager;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.PreviewView;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import net.midanex.sdk.User;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.event.call.StatusEvent;

import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state of its own. Each request builds its ReportApi from
 * the Environment of whichever party authenticates it.
 */
public class ReportSender {

    /**
     * Receives the outcome of the create request made by reportByRole. When the response is
     * successful but has an empty body, neither method is called.
     */
    public interface ReportCallback {
        /**
         * Called after the response fields have been written to ctx.params, so those values can be
         * read inside this callback.
         */
        void onId(String id);

        /**
         * Called for a non-2xx response and for a transport failure; a transport failure is logged
         * first.
         */
        void onFailure();
    }

    /**
     * Reports that the agent accepted the call. The case id comes from GuestReady, not from a room
     * name, so no empty-id check applies here.
     */
    public static void sendJoinReport(Agent agent, GuestReady ready) {
        sendReport(agent, ready, CaseReport.createAgentCallAccepted());
    }

    /**
     * Same path as sendJoinReport, but with the declined payload.
     */
    public static void sendLeaveReport(Agent agent, GuestReady ready) {
        sendReport(agent, ready, CaseReport.createAgentCallDeclined());
    }

    /**
     * Notifies the case that the guest is ready. It uses the same agent-authenticated update as
     * sendReport, with its own payload.
     */
    public static void sendHostReady(Agent agent, GuestReady ready) {
        final ReportApi api = createReportApi(agent.getEnv());
        final Call<Void> call = api.updateUserCaseReport(BearerAuth.of(agent.getToken()), ready.getCaseReportId(), CaseReport.createGuestReadyNotification());
        call.enqueue(new EmptyCallback<>());
    }

    /**
     * Shared agent path for the join and leave reports. The agent's environment and token
     * authenticate the update to the case named by ready.
     */
    private static void sendReport(Agent agent, GuestReady ready, CaseReport caseReport) {
        final ReportApi api = createReportApi(agent.getEnv());
        final Call<Void> call = api.updateUserCaseReport(BearerAuth.of(agent.getToken()), ready.getCaseReportId(), caseReport);
        call.enqueue(new EmptyCallback<>());
    }

    /**
     * Guest counterpart of sendHostToggle. The component and value strings come from
     * reportButtonPress through dispatchToggleReport.
     */
    private static void sendGuestReport(CallContext ctx, String component, String value, String caseId) {
        final ReportApi api = createReportApi(ctx.getEnvironment());
        final TokenReference tokenRef = TokenReference.of(ctx.params.getToken());
        final Call<Void> call = api.updateCaseReport(tokenRef, caseId, CaseReport.createGuestAction(component, value));
        call.enqueue(new EmptyCallback<>());
    }

    /**
     * Sends the attendee's joined payload when the call becomes ACTIVE. The payload is built from
     * both the context and the SDK call.
     */
    private static void sendAttendeeCallReport(CallContext context, net.midanex.sdk.Call call, String caseId) {
        final ReportApi api = createReportApi(context.getEnvironment());
        final TokenReference tokenRef = TokenReference.of(context.params.getToken());
        final Call<Void> reportCall = api.updateCaseReport(tokenRef, caseId, CaseReport.createAttendeeJoined(context, call));
        reportCall.enqueue(new EmptyCallback<>());
    }

    /**
     * Runs for the HOST role from reportByRole. Without a logged-in agent it returns silently and
     * nothing is sent. The room name is used as the case id without an empty check.
     */
    private static void sendHostCallReport(CallContext callContext) {
        final Agent agent = Universal.getAgentManager().getAgent();
        if (agent == null) {
            return;
        }
        final ReportApi api = createReportApi(agent.getEnv());
        final Call<Void> call = api.updateUserCaseReport(BearerAuth.of(agent.getToken()), callContext.getRoomName(), CaseReport.createAgentReferenceFetched());
        call.enqueue(new EmptyCallback<>());
    }

    /**
     * Attendee counterpart of the toggle reports. Besides the component and value, it sends the
     * attendee's priority as the invitation number.
     */
    private static void sendAttendeeToggle(CallContext ctx, String component,
                                           String value, String caseId) {
        final Integer invit = ctx.params.getPriority();

        // A missing priority is reported as invitation 0. For example, null gives 0, while a
        // priority of 3 gives 3. This avoids unboxing null into the int.
        int invitation = invit != null ? invit : 0;
        final ReportApi client = createReportApi(ctx.getEnvironment());
        final TokenReference ref = TokenReference.of(ctx.params.getToken());
        final Call<Void> call = client.updateCaseReport(ref, caseId,
                CaseReport.createAttendeeAction(component, value, invitation));
        call.enqueue(new EmptyCallback<>());
    }

    /**
     * Sends the attendee-left payload when the call ENDS. Unlike the guest and host end reports,
     * no end reason is included.
     */
    private static void sendAttendeeReport(CallContext ctx, String caseId) {
        final ReportApi api = createReportApi(ctx.getEnvironment());
        final TokenReference tokenRef = TokenReference.of(ctx.params.getToken());
        final Call<Void> call = api.updateCaseReport(tokenRef, caseId, CaseReport.createAttendeeLeft(ctx));
        call.enqueue(new EmptyCallback<>());
    }

    /**
     * Attendee branch of sendStatsReport. The connected payload is built from the context and the
     * connected user.
     */
    private static void sendAttendeeStats(CallContext ctx, User user, String caseId) {
        final ReportApi api = createReportApi(ctx.getEnvironment());
        final TokenReference tokenRef = TokenReference.of(ctx.params.getToken());
        final Call<Void> call = api.updateCaseReport(tokenRef, caseId, CaseReport.createAttendeeConnected(ctx, user));
        call.enqueue(new EmptyCallback<>());
    }

    /**
     * Routes a connection-stats report by role. Roles outside the three cases fall through the
     * switch and send nothing. The role must be non-null, because a switch on a null enum throws
     * NullPointerException.
     */
    public static void sendStatsReport(CallContext ctx, User user) {
        final String caseId = ctx.getRoomName();
        if (TextUtils.isEmpty(caseId)) {
            return;
        }
        switch (ctx.params.getRole()) {
            case HOST:
                sendHostStats(user, caseId);
                break;

            case GUEST:
                sendGuestStats(ctx, user, caseId);
                break;

            case ATTENDEE:
                sendAttendeeStats(ctx, user, caseId);
                break;
        }
    }

    /**
     * Host branch of sendStatsReport. Without a logged-in agent it sends nothing.
     */
    private static void sendHostStats(User user, String caseId) {
        final Agent agent = Universal.getAgentManager().getAgent();
        if (agent == null) {
            return;
        }
        final ReportApi api = createReportApi(agent.getEnv());
        final Call<Void> call = api.updateUserCaseReport(BearerAuth.of(agent.getToken()), caseId, CaseReport.createHostConnected(user));
        call.enqueue(new EmptyCallback<>());
    }

    /**
     * Reports the user's final consent decision. Nothing is sent while the consent is still
     * pending or when there is no case id.
     */
    public static void sendConsentReport(CallContext ctx, Consent2 consent) {
        final String caseId = ctx.getRoomName();

        if (TextUtils.isEmpty(caseId) || consent.isPending()) {
            return;
        }
        // Any non-pending consent that is not accepted is reported as denied.
        final CaseReport.Data.State state = consent.isAccepted()
                ? CaseReport.Data.State.CONSENT_ACCEPTED
                : CaseReport.Data.State.CONSENT_DENIED;
        final CaseReport report = state.toReport();

        // Only guests and attendees report consent. Any other role, including HOST, returns here
        // before a request is built. The attendee priority is passed as it stands, without the
        // null-to-0 default used in sendAttendeeToggle.
        if (ctx.params.getRole() == CallContext.Role.GUEST) {
            report.withEmptyGuest();
        } else if (ctx.params.getRole() == CallContext.Role.ATTENDEE) {
            report.setAttendeeInvitation(ctx.params.getPriority());
        } else {
            return;
        }

        final ReportApi api = createReportApi(ctx.getEnvironment());
        final TokenReference tokenRef = TokenReference.of(ctx.params.getToken());
        // The consent id is attached after the role-specific fields. The report object is the same
        // whichever role branch filled it.
        report.setConsent(consent.getId());
        final Call<Void> call = api.updateCaseReport(tokenRef, caseId, report);
        call.enqueue(new EmptyCallback<>());
    }

    /**
     * Sends a USER_LOCATION report. The host path authenticates with the agent and marks the host;
     * the guest and attendee paths authenticate with the context token.
     */
    public static void sendLocationReport(CallContext ctx, Location location) {
        final String caseId = ctx.getRoomName();
        if (TextUtils.isEmpty(caseId)) {
            return;
        }
        final CaseReport report = CaseReport.Data.State.USER_LOCATION.toReport();

        // A host without a logged-in agent sends nothing. The report built above is then simply
        // dropped.
        if (ctx.params.getRole() == CallContext.Role.HOST) {
            final Agent agent = Universal.getAgentManager().getAgent();
            if (agent == null) {
                return;
            }
            final ReportApi api = createReportApi(agent.getEnv());
            final BearerAuth auth = BearerAuth.of(agent.getToken());
            // Marks the report as coming from the host before the location is attached.
            report.withEmptyHost();
            report.setLocations(location);
            final Call<Void> call = api.updateUserCaseReport(auth, caseId, report);
            call.enqueue(new EmptyCallback<>());

        } else {
            // Same role split as sendConsentReport: guests get an empty guest marker, attendees
            // carry their priority, and any other role returns without sending.
            if (ctx.params.getRole() == CallContext.Role.GUEST) {
                report.withEmptyGuest();
            } else if (ctx.params.getRole() == CallContext.Role.ATTENDEE) {
                report.setAttendeeInvitation(ctx.params.getPriority());
            } else {
                return;
            }
            final ReportApi api = createReportApi(ctx.getEnvironment());
            final TokenReference tokenRef = TokenReference.of(ctx.params.getToken());
            report.setLocations(location);
            final Call<Void> call = api.updateCaseReport(tokenRef, caseId, report);
            call.enqueue(new EmptyCallback<>());
        }
    }

    /**
     * Reports that a chat message was sent. The message text goes into the report only when the
     * context is pinned; otherwise null is passed and only the event is recorded.
     */
    public static void sendMessageReport(CallContext ctx, Message.OutgoingMessage message) {
        final String caseId = ctx.getRoomName();
        if (TextUtils.isEmpty(caseId)) {
            return;
        }
        final CaseReport data = CaseReport.createChatMessageSent(ctx.isPinned() ? message.getContent() : null);
        final Call<Void> reportCall;

        // A host sends through the agent token, and returns without sending when no agent is
        // logged in. Every other role, including roles beyond GUEST and ATTENDEE, uses the context
        // token.
        if (ctx.params.getRole() == CallContext.Role.HOST) {
            final Agent agent = Universal.getAgentManager().getAgent();
            if (agent == null) {
                return;
            }
            final ReportApi reportApi = createReportApi(agent.getEnv());
            reportCall = reportApi.updateUserCaseReport(BearerAuth.of(agent.getToken()), caseId, data);

        } else {
            final ReportApi reportApi = createReportApi(ctx.getEnvironment());
            final TokenReference tokenRef = TokenReference.of(ctx.params.getToken());
            reportCall = reportApi.updateCaseReport(tokenRef, caseId, data);
        }
        // One enqueue serves both branches. reportCall is always assigned here, because the only
        // path that leaves it unassigned returns early.
        reportCall.enqueue(new EmptyCallback<>());
    }

    /**
     * Turns a button press into a component string and a value string, then lets
     * dispatchToggleReport send them by role. When remote is true, state is read from remoteState;
     * otherwise it is read from the local SDK call. Most values are the state the press moves to,
     * worked out from the current state. For example, pressing VIDEO while the local camera is
     * sending reports "off".
     */
    public static void reportButtonPress(CallContext ctx, CallButton component,
                                         boolean remote, net.midanex.sdk.Call call, RemoteState remoteState) {
        final String caseId = ctx.getRoomName();
        if (TextUtils.isEmpty(caseId)) {
            return;
        }
        // The video module and producer are read before the switch, so call must be non-null even
        // for buttons that never use them.
        final VideoModule videoModule = call.getVideo();
        final VideoProducer producer = videoModule.getProducer();

        switch (component) {
            // A remote press reads mute state from remoteState, and a local press from the call's
            // media session.
            case MICRO:
                final String comp;
                final boolean micro;
                if (remote) {
                    comp = "remote-sound";
                    micro = remoteState.isMuted();
                } else {
                    comp = "micro";
                    micro = call.getMediaSession().isRecorderMuted();
                }
                // A muted microphone reports "on", because the press unmutes it; an open
                // microphone reports "off".
                final String microValue = micro ? "on" : "off";
                dispatchToggleReport(ctx, comp, microValue, caseId);
                break;

            case VIDEO_SOURCE:
                final String sourceComponent;
                final String videoSourceValue;

                sourceComponent = "toggle-camera";
                // Reports the camera being switched to. For example, a FRONT source gives "rear",
                // and any other source gives "front".
                if (remote) {
                    videoSourceValue = remoteState.getCameraSource() == VideoModule.CameraSource.FRONT
                            ? "rear"
                            : "front";
                } else {
                    // When the local producer is not a MyVideoProducerCameraView, the value is
                    // null. The report is still sent, because the component is set.
                    videoSourceValue = producer instanceof MyVideoProducerCameraView
                            ? ((MyVideoProducerCameraView) producer).getSource() == VideoModule.CameraSource.FRONT
                            ? "rear"
                            : "front"
                            : null;
                }
                dispatchToggleReport(ctx, sourceComponent, videoSourceValue, caseId);
                break;

            case AUDIO_SOURCE:
                // The speaker toggle sends its component with no value.
                final String audioSourceValue = null;
                dispatchToggleReport(ctx, "toggle-speaker", audioSourceValue, caseId);
                break;

            case VIDEO:
                final String videoComp = remote ?
                        "remote-video" : "pause";
                // For example, a remote camera that is enabled reports "off". Locally, a video
                // module that is sending reports "off", and one that is not reports "on".
                final String videoValue = remote
                        ? (remoteState.isCameraEnabled() ? "off" : "on")
                        : (videoModule.isSending() ? "off" : "on");
                dispatchToggleReport(ctx, videoComp, videoValue, caseId);
                break;

            case VIDEO_PAUSE_RESUME:
                final String videoPauseComp = remote ?
                        "remote-pause" : "pause";
                final String videoPauseValue;
                if (remote) {
                    videoPauseValue = remoteState.isCameraPaused() ? "off" : "on";
                } else {
                    // Locally, "off" is reported only when video is sending, the producer is a
                    // PreviewView and that view is paused. Every other combination reports "on".
                    videoPauseValue = videoModule.isSending() && producer instanceof PreviewView
                            && ((PreviewView) producer).isPaused()
                            ? "off" : "on";
                }
                dispatchToggleReport(ctx, videoPauseComp, videoPauseValue, caseId);
                break;

            case FLASH:
                // The same component name is used for remote and local presses; only the source of
                // the state differs.
                final String flashComp = "remote-light";
                final String flashValue;
                if (remote) {
                    flashValue = remoteState.isFlashEnabled() ? "off" : "on";
                } else {
                    // Locally, when video is not sending or the producer is not a camera view, the
                    // value falls back to "on". Otherwise an enabled flash reports "off".
                    flashValue = videoModule.isSending() && producer instanceof MyVideoProducerCameraView
                            ? (((MyVideoProducerCameraView) producer).isFlashEnabled() ? "off" : "on")
                            : "on";
                }
                dispatchToggleReport(ctx, flashComp, flashValue, caseId);
                break;

            case SHARE_MEDIA:
                final String mediaComp = "remote-picker";
                final String mediaValue;
                if (remote) {
                    final boolean shouldPick;
                    // "selecting" means the press opens a picker. "off" is reported when something
                    // is already shared, either a received screenshare or an active remote player.
                    shouldPick = !(call.getScreenshare().isReceiving()
                            || remoteState.isPlayerEnabled());
                    mediaValue = shouldPick ? "selecting" : "off";
                } else {
                    final boolean shouldPick;
                    // Locally, an outgoing screenshare or a player producer counts as active
                    // sharing and gives "off"; otherwise the value is "selecting".
                    shouldPick = !(call.getScreenshare().isSending()
                            || producer instanceof MyVideoProducerPlayerView);
                    mediaValue = shouldPick ? "selecting" : "off";
                }
                dispatchToggleReport(ctx, mediaComp, mediaValue, caseId);
                break;

            case ERASE:
                final String eraseComp = remote ? "remote-erase" : "erase";
                final String eraseValue = null;
                dispatchToggleReport(ctx, eraseComp, eraseValue, caseId);
                break;

            case RECORDING_PAUSE_RESUME:
                final String pauseComp = "local-record";
                final String pauseValue;

                // A recording that is paused or not running reports "play"; one that is running
                // and not paused reports "pause". The recording state is read on the local call
                // for both remote and local presses.
                final RecordingModule recordingMod = call.getMedia().getFloorController();
                pauseValue = recordingMod.isPaused() || !recordingMod.isRunning()
                        ? "play" : "pause";
                dispatchToggleReport(ctx, pauseComp, pauseValue, caseId);
                break;

            // Stopping a share always reports "off" on the local-share component, whatever the
            // remote flag says.
            case SHARE_STOP:
                final String stopComp = "local-share";
                final String stopValue = "off";
                dispatchToggleReport(ctx, stopComp, stopValue, caseId);
                break;

            case SHARE_PHOTO:
                // A local photo press yields a null component, so dispatchToggleReport drops it.
                // Only remote presses are reported, with "on".
                final String photoComp = remote ? "remote-photo" : null;
                dispatchToggleReport(ctx, photoComp, remote ? "on" : null, caseId);
                break;

            case SHARE_PICTURE:
                // Same rule as SHARE_PHOTO: only a remote press produces a component that gets
                // sent.
                final String pictureComp = remote ? "remote-gallery-picture" : null;
                dispatchToggleReport(ctx, pictureComp, remote ? "on" : null, caseId);
                break;

            case SNAPSHOT:
                // A snapshot is reported as "on" for both remote and local presses; only the
                // component name differs.
                final String snapshotComp = remote ? "remote-snapshot" : "snapshot";
                dispatchToggleReport(ctx, snapshotComp, "on", caseId);
                break;

            case SAVE_MEDIA:
                // Only remote presses are reported, and they carry no value.
                final String saveComp = remote ? "remote-save" : null;
                dispatchToggleReport(ctx, saveComp, null, caseId);
                break;

            case GEOLOCATION:
                // Only remote presses are reported, under a mobile geolocation component and with
                // no value.
                final String location = remote ? "mobile-geoloc" : null;
                dispatchToggleReport(ctx, location, null, caseId);
                break;

            case SCREENCAST:
                final String screenComp = remote ? "remote-screencast" : "screencast";
                final String screenValue;

                if (remote) {
                    final boolean remoteSharing = call.getScreenshare().isReceiving();
                    // Remote screencast counts as on only when remote sharing is active and
                    // remoteState reports the screencast as started. Both must hold to report "off".
                    final boolean remoteSharingScreencast = remoteSharing
                            && remoteState.isScreencastStarted();

                    screenValue = remoteSharingScreencast ? "off" : "on";
                } else {
                    // Locally, the screencast is considered running only when the screenshare
                    // producer is a ScreencastManager.
                    screenValue = call.getScreenshare().getProducer()
                            instanceof ScreencastManager
                            ? "off" : "on";
                }
                dispatchToggleReport(ctx, screenComp, screenValue, caseId);
                break;

            // Hangup is reported by component only, with no value.
            case HANGUP:
                final String hupComp = "hangup";
                final String hupValue = null;
                dispatchToggleReport(ctx, hupComp, hupValue, caseId);
                break;
        }
    }

    /**
     * Guest branch of sendActiveCallReport. It sends the call-started payload built from the SDK
     * call.
     */
    private static void sendGuestCallReport(CallContext ctx, net.midanex.sdk.Call call, String caseId) {
        final ReportApi api = createReportApi(ctx.getEnvironment());
        final TokenReference tokenRef = TokenReference.of(ctx.params.getToken());
        final Call<Void> reportCall = api.updateCaseReport(tokenRef, caseId, CaseReport.createCallStarted(call));
        reportCall.enqueue(new EmptyCallback<>());
    }

    /**
     * Host branch of sendActiveCallReport. It sends the same call-started payload as the guest
     * path, but under agent bearer auth.
     */
    private static void sendHostCallEndReport(net.midanex.sdk.Call call, String caseId) {
        final Agent agent = Universal.getAgentManager().getAgent();
        if (agent == null) {
            return;
        }
        final ReportApi api = createReportApi(agent.getEnv());
        final Call<Void> reportCall = api.updateUserCaseReport(BearerAuth.of(agent.getToken()), caseId, CaseReport.createCallStarted(call));
        reportCall.enqueue(new EmptyCallback<>());
    }

    /**
     * Host branch of reportCallEnded. It reports termination with the call's end reason, and sends
     * nothing when no agent is logged in.
     */
    private static void sendHostReport(net.midanex.sdk.Call call, String caseId) {
        final Agent agent = Universal.getAgentManager().getAgent();
        if (agent == null) {
            return;
        }
        final ReportApi api = createReportApi(agent.getEnv());
        final Call<Void> reportCall = api.updateUserCaseReport(BearerAuth.of(agent.getToken()), caseId, CaseReport.createCallTerminatedWithReason(call.getEndReason()));
        reportCall.enqueue(new EmptyCallback<>());
    }

    private static void dispatchToggleReport(CallContext ctx, String component, String value, String caseId) {
        // Buttons without a reportable component are not sent
        if (TextUtils.isEmpty(component)) {
            return;
        }
        // Roles other than these three send nothing. As with the other role switches, the role
        // must be non-null.
        switch (ctx.params.getRole()) {
            case HOST:
                sendHostToggle(component, value, caseId);
                break;

            case ATTENDEE:
                sendAttendeeToggle(ctx, component, value, caseId);
                break;

            case GUEST:
                sendGuestReport(ctx, component, value, caseId);
                break;
        }
    }

    /**
     * Host toggles authenticate with the current agent; without a logged-in agent the press is not
     * reported.
     */
    private static void sendHostToggle(String component, String value, String caseId) {
        final Agent agent = Universal.getAgentManager().getAgent();
        if (agent != null) {
            final ReportApi client = createReportApi(agent.getEnv());
            final Call<Void> call = client.updateUserCaseReport(BearerAuth.of(agent.getToken()), caseId, CaseReport.createHostAction(component, value));
            call.enqueue(new EmptyCallback<>());
        }
    }

    /**
     * Sends reports for only two status changes. ACTIVE sends the role's call-started report,
     * ENDED sends the role's end report, and any other status is ignored.
     */
    public static void onCallStatusChanged(StatusEvent event, CallContext callContext) {
        final String caseId = callContext.getRoomName();
        if (TextUtils.isEmpty(caseId)) {
            return;
        }
        switch (event.getStatus()) {
            case ACTIVE:
                sendActiveCallReport(callContext, event.getCall(), caseId);
                break;

            case ENDED:
                reportCallEnded(callContext, event.getCall(), caseId);
                break;
        }
    }

    /**
     * Picks the call-started report for the caller's role. Host reports go through the agent,
     * while guest and attendee reports go through the context token.
     */
    private static void sendActiveCallReport(CallContext context, net.midanex.sdk.Call call, String caseId) {
        switch (context.params.getRole()) {
            case GUEST:
                sendGuestCallReport(context, call, caseId);
                break;

            case HOST:
                sendHostCallEndReport(call, caseId);
                break;

            case ATTENDEE:
                sendAttendeeCallReport(context, call, caseId);
                break;
        }
    }

    /**
     * Picks the end-of-call report for the caller's role. The guest and host reports include the
     * call's end reason; the attendee report uses only the context.
     */
    private static void reportCallEnded(CallContext context, net.midanex.sdk.Call call, String caseId) {
        switch (context.params.getRole()) {
            case GUEST:
                sendGuestEndReport(context, call, caseId);
                break;

            case HOST:
                sendHostReport(call, caseId);
                break;

            case ATTENDEE:
                sendAttendeeReport(context, caseId);
                break;
        }
    }

    /**
     * Returns true when a create request with the callback has been queued, which happens for
     * GUEST and ATTENDEE. HOST only updates the existing case and returns false, and the callback
     * is never called. For a guest, CODE distribution sends a reference with the pincode, ACD
     * sends a guest reference, and any other distribution sends an agent reference.
     */
    public static boolean reportByRole(CallContext ctx, ReportCallback callback) {
        switch (ctx.params.getRole()) {
            case GUEST:
                if (isCallDistribution(ctx)) {
                    sendCaseReport(ctx, CaseReport.createGuestReferenceWithPincode(ctx), callback);
                } else if (isAcdDistribution(ctx)) {
                    sendCaseReport(ctx, CaseReport.createGuestReference(ctx), callback);
                } else {
                    sendCaseReport(ctx, CaseReport.createAgentReference(ctx), callback);
                }
                return true;

            case HOST:
                sendHostCallReport(ctx);
                return false;

            case ATTENDEE:
                sendCaseReport(ctx, CaseReport.createAttendeeReferenceWithUrl(ctx), callback);
                return true;
        }
        return false;
    }

    /**
     * True only for the CODE distribution of the context's usecase; that case adds the pincode to
     * the guest reference.
     */
    private static boolean isCallDistribution(CallContext context) {
        return context.usecase.getCallDistribution() == Usecase.CallDistribution.CODE;
    }

    /**
     * True only for ACD distribution; that case uses the guest reference without the pincode.
     */
    private static boolean isAcdDistribution(CallContext context) {
        return context.usecase.getCallDistribution() == Usecase.CallDistribution.ACD;
    }


    /**
     * Creates a new case report instead of updating one. When callback is null, the response is
     * ignored through EmptyCallback, and none of the ctx.params updates below happen.
     */
    private static void sendCaseReport(CallContext context, CaseReport caseReport, final ReportCallback callback) {
        final ReportApi apiClient = createReportApi(context.getEnvironment());
        final TokenReference tokenRef = TokenReference.of(context.params.getToken());
        final Call<CaseReport> call = apiClient.createCaseReport(tokenRef, caseReport);
        final boolean callbackEnabled = callback != null;

        call.enqueue(callbackEnabled ? new Callback<CaseReport>() {
            @Override
            public void onResponse(Call<CaseReport> call,
                                   Response<CaseReport> response) {
                if (response.isSuccessful()) {
                    final CaseReport report = response.body();

                    // A successful response with no body falls through silently. Neither onId nor
                    // onFailure runs.
                    if (report != null) {
                        // The response's data fields are written onto ctx.params before the
                        // callback runs.
                        context.params.setRoomId(report.data.displayNameMode);
                        context.params.setSessionId(report.data.displayName);

                        final Boolean showConsent = report.data.showConsent;

                        // hasSession makes ConsentStep skip the consent, so it is set only when
                        // the server says display_consent is false.
                        context.params.setHasSession(showConsent != null && !showConsent);

                        final String reference = report.data.reference;

                        // The guest link is replaced only when the server returns a reference, so
                        // a link already stored stays in place when it is null.
                        if (reference != null) {
                            context.params.setGuestLink(reference);
                        }
                        callback.onId(report.data.id);
                    }
                } else {
                    // Any non-2xx status is reported as a failure, and the response body is not
                    // read.
                    callback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<CaseReport> call, Throwable t) {
                // Transport-level errors, such as no connectivity, are logged before the caller is
                // told of the failure.
                Universal.getLog().logThrowable(t);
                callback.onFailure();
            }
        } : new EmptyCallback<>());
    }

    /**
     * Guest branch of reportCallEnded. It reports termination with the SDK call's end reason.
     */
    private static void sendGuestEndReport(CallContext ctx, net.midanex.sdk.Call call, String caseId) {
        final ReportApi client = createReportApi(ctx.getEnvironment());
        final TokenReference ref = TokenReference.of(ctx.params.getToken());
        final Call<Void> action = client.updateCaseReport(ref, caseId, CaseReport.createCallTerminated(call.getEndReason()));

        action.enqueue(new EmptyCallback<>());
    }

    /**
     * Guest branch of sendStatsReport. The connected payload is built from the connected user.
     */
    private static void sendGuestStats(CallContext ctx, User user, String caseId) {
        final ReportApi api = createReportApi(ctx.getEnvironment());
        final TokenReference tokenRef = TokenReference.of(ctx.params.getToken());
        final Call<Void> call = api.updateCaseReport(tokenRef, caseId, CaseReport.createGuestConnected(user));

        call.enqueue(new EmptyCallback<>());
    }

    /**
     * Posts arbitrary JSON to the report named by reportId instead of the room name, so no
     * empty-id check applies. The anonymous callback does nothing on either success or failure.
     */
    public static void sendCustomData(CallContext ctx, JSONObject json, String reportId) {
        final ReportApi api = createReportApi(ctx.getEnvironment());
        final TokenReference tokenRef = TokenReference.of(ctx.params.getToken());
        final Call<Void> call = api.updateCaseReportBody(tokenRef, reportId, toRequestBody(json));

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Serialises the JSON with JSONObject.toString and sends it with a text/plain media type
     * rather than as application/json.
     */
    private static RequestBody toRequestBody(JSONObject object) {
        final MediaType mt = MediaType.parse("text/plain");

        return RequestBody.create(mt, object.toString());
    }

    /**
     * A new ReportApi is built for every request from ApiProvider and the given environment. Host
     * requests pass the agent's environment; the others pass the context's.
     */
    private static ReportApi createReportApi(Environment env) {
        return ApiProvider.create(ReportApi.class, env);
    }
}
