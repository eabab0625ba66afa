/*
 * Connects the current user to Rtcc, then picks the next call step. On run, the step checks ARCore
 * availability and binds the service. When the service connects, it builds a user from the role
 * and call distribution, sets auto-reconnect and auto-register from string flags, and calls
 * connect. Status and registration events both lead to connectIfRegistered, which succeeds only
 * once Rtcc is CONNECTED and the user is REGISTERED. The static declined flag turns a connected,
 * registered session into a decline message and an interrupt, and interruptStep clears the flag.
 */
package com.lanmezo.universal.scenario.steps;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.ProviderCustomization;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.report.ReportSender;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.util.AppUtils;

import java.util.List;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.eventbus.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the current user to Rtcc and moves to the call step matching the role and call distribution.
 */
public class RtccConnectStep extends Step implements Step.DataProvider {

    // Flag used to track the decline response and to interrupt the scenario safely.
    // Resources allocated with a new RTCC session will be released right after connecting.
    public static boolean declined = false;

    private final CallContext session;

    /**
     * Package-private: the constructor checks nothing, so the session must already carry a role, a
     * usecase and params.
     */
    RtccConnectStep(CallContext session) {
        this.session = session;
    }

    /**
     * Apply user key, display name and call title
     */
    private static <U extends User.UserBuilder<?, ?>> U applyCommonConfig(U builder, CallContext session, Context appContext) {
        // The session id becomes the user key. resolveDisplayName also sends a display-name
        // report, except for a host whose agent is known.
        builder.setUserKey(session.getSessionId());
        builder.setDisplayName(resolveDisplayName(session, appContext));
        // An empty call title is written back into the params as AppInfo.getDefaultName(null), so
        // later readers see the same title. The title is set as a suffix only on external and
        // six-digit builders, so internal host builders never get one.
        if (TextUtils.isEmpty(session.params.getCallTitle())) {
            session.params.setCallTitle(AppInfo.getDefaultName(null));
        }
        String title = session.params.getCallTitle();
        if (builder instanceof User.ExternalUser.ExternalBuilder) {
            ((User.ExternalUser.ExternalBuilder) builder).setSuffix(title);
        } else if (builder instanceof User.SixDigitsUser.SixDigitsBuilder) {
            ((User.SixDigitsUser.SixDigitsBuilder) builder).setSuffix(title);
        }
        return builder;
    }

    /**
     * Use current agent's name if the current role is HOST,
     * otherwise the user's display name, the code or the device name
     */
    private static String resolveDisplayName(CallContext session, Context appContext) {
        // A host with a known agent uses the agent's name and skips the report. Every other path
        // sends the report first.
        if (session.params.getRole() == CallContext.Role.HOST) {
            Agent agent = Universal.getAgentManager().getAgent();
            if (agent != null) {
                return agent.getName();
            }
        }

        reportDisplayName();

        // After the report, the order is session id, then code, then, when the code is empty, an
        // empty string under CODE or the device name otherwise. For example, an ACD guest with no
        // session id and no code shows the device name.
        if (session.params.getSessionId() != null) {
            return session.params.getSessionId();
        }
        String displayName = session.getCode();
        if (TextUtils.isEmpty(displayName)) {
            displayName = session.usecase.getCallDistribution() == Usecase.CallDistribution.CODE ? "" : AppUtils.getDeviceName(appContext);
        }
        return displayName;
    }

    /**
     * Build a user using {@link User#newExternalBuilder}
     */
    private static User.ExternalUser.ExternalBuilder buildAttendeeBuilder(CallContext session, Context appContext) {
        // Attendees become external users keyed by the agent label and the login name.
        User.ExternalUser.ExternalBuilder builder = User.newExternalBuilder(session.getAgentLabel(), session.getLoginName());
        applyCommonConfig(builder, session, appContext);
        return builder;
    }

    /**
     * Build a user using {@link User#newInternalBuilder}
     */
    private static User.InternalUser.InternalBuilder buildHostBuilder(CallContext session, Context appContext) {
        // Hosts become internal users named by the guest-ready name, with the login name stored in
        // the "uid" extra.
        User.InternalUser.InternalBuilder builder = User.newInternalBuilder(session.getAgentLabel(), session.getGuestReadyName());
        builder.getExtras().putString("uid", session.getLoginName());
        applyCommonConfig(builder, session, appContext);
        return builder;
    }

    /**
     * Build a user using {@link User#newSixDigitsBuilder}
     */
    private static User.SixDigitsUser.SixDigitsBuilder buildGuestBuilder(CallContext session, Context appContext) {
        // Non-host users under CODE become six-digit users built from the queue name.
        User.SixDigitsUser.SixDigitsBuilder builder = User.newSixDigitsBuilder(session.getAgentLabel(), session.params.getQueueName());
        applyCommonConfig(builder, session, appContext);
        return builder;
    }

    /**
     * Build a user config depending on the call distribution and call role.
     */
    private static User.UserBuilder<?, ?> createBuilder(CallContext session, Context appContext) {
        // A null distribution throws here. onServiceConnected catches the exception and
        // interrupts the step.
        Usecase.CallDistribution callDistribution = session.usecase.getCallDistribution();
        if (callDistribution == null) {
            throw new NullPointerException("Call Distribution is null");
        }
        CallContext.Role role = session.params.getRole();
        // ATTENDEE is checked before the distribution, so attendees are always external users.
        // Otherwise, DIRECT and CODE give hosts an internal user and others an external or
        // six-digit user, and ACD gives every role an external user.
        if (role == CallContext.Role.ATTENDEE) {
            return buildAttendeeBuilder(session, appContext);
        }

        switch (callDistribution) {
            case DIRECT:
                return role == CallContext.Role.HOST ? buildHostBuilder(session, appContext) : buildAttendeeBuilder(session, appContext);
            case CODE:
                return role == CallContext.Role.HOST ? buildHostBuilder(session, appContext) : buildGuestBuilder(session, appContext);
            case ACD:
                return buildAttendeeBuilder(session, appContext);
            default:
                throw new AssertionError("Invalid configuration mode to create a user: " + callDistribution);
        }
    }

    @Override
    public void onUnbound() {
        super.onUnbound();
    }

    @Override
    protected void onFinish() {
        Universal.unregister(this);
    }

    @Override
    protected void onRun() {
        // The ARCore check starts before binding. The connection itself waits for
        // onServiceConnected.
        Universal.getArManager().checkArCoreAvailability();
        bindService();
    }

    // ------------------------------------------------
    // ---- Accessors
    // ------------------------------------------------

    @Override
    public CallContext getDelegate() {
        return session;
    }

    // ------------------------------------------------
    // ---- EVENTS
    // ------------------------------------------------


    /**
     * Moves to the next step once Rtcc is {@link Rtcc.Status#CONNECTED} and the user is registered
     */
    private synchronized void connectIfRegistered() {
        // Synchronized because both status and registration events call this method. The ACTIVE
        // check drops calls that arrive after the step has left ACTIVE.
        if (!isState(StepState.ACTIVE)) {
            return;
        }
        Rtcc rtcc = Rtcc.instance();
        User user = rtcc.user();
        // Both conditions are required. A CONNECTED status can come before registration and a
        // REGISTERED event before the connection, and whichever arrives second passes this test.
        if (rtcc.status() == Rtcc.Status.CONNECTED && user != null && user.getStatus() == User.RegistrationStatus.REGISTERED) {
            // The dead-party timeout comes from the call params and is set before the stats report
            // and the next-step choice.
            rtcc.utils().setDeadPartyTimeout(session.params.getTimeout());

            ReportSender.sendStatsReport(session, user);

            Step nextStep = createNextStep();
            // A null next step interrupts instead of succeeding. Examples are a host under DIRECT,
            // or a guest step whose create found no target.
            if (nextStep == null) {
                interruptStep();
            } else {
                succeed(nextStep);
            }
        } else {
            // Not ready yet, so the method only logs; a later status or registration event calls
            // it again.
            Universal.getLog().debugFormat("Wait for full CONNECTED/REGISTERED rtcc: %s user: %s", rtcc.status(), user != null ? user.getStatus() : null);
        }
    }

    private boolean parseFlag(String flag) {
        if (flag == null) {
            return false;
        }
        // The value counts as set when, after trimming, it is "1" or "true" in any letter case.
        // For example, " TRUE " gives true, while null, "0" and "yes" give false.
        return "1".equals(flag.trim()) || Boolean.parseBoolean(flag.trim());
    }

    private boolean isUsapTurnDisabled(List<ProviderCustomization> list) {
        if (list == null) {
            return false;
        }

        for (ProviderCustomization customization : list) {
            // The first customization with this name decides, and any later duplicates are never
            // read. When no entry has the name, the result is false.
            if (customization.getName().equals("rtcc_usapturn_disabled")) {
                return parseFlag(customization.getValue());
            }
        }
        return false;
    }

    private boolean isLocalUdpDisabled(List<ProviderCustomization> list) {
        if (list == null) {
            return false;
        }

        for (ProviderCustomization customization : list) {
            if (customization.getName().equals("rtcc_localudp_disabled")) {
                return parseFlag(customization.getValue());
            }
        }

        return false;
    }

    private Step createNextStep() {
        CallContext.Role callRole = session.params.getRole();
        Usecase.CallDistribution callDistribution = session.usecase.getCallDistribution();
        if (callDistribution == null) {
            return null;
        }
        // A GUEST with an unlisted distribution falls through to null. A HOST supports only CODE
        // and returns null for anything else.
        switch (callRole) {
            case GUEST:
                switch (callDistribution) {
                    case DIRECT:
                        return DirectCallStep.create(session);
                    case ACD:
                        return AbstractCallStep.create(session);
                    case CODE:
                        return GuestPincodeCallStep.create(session);
                }
                break;
            // Attendees go to AttendeeCallStep under every distribution.
            case ATTENDEE:
                return AttendeeCallStep.create(session);
            case HOST:
                switch (callDistribution) {
                    case CODE:
                        return HostPincodeCallStep.create(session);
                    default:
                        return null;
                }
        }
        return null;
    }

    // ------------------------------------------------
    // -- UNIVERSAL EVENTS
    // ------------------------------------------------

    @Subscribe
    public void onRegistrationEvent(RegistrationEvent event) {
        // Only REGISTERED matters here. It replays the current Rtcc status, so a connection
        // reported earlier is acted on now.
        if (event.getStatus() == User.RegistrationStatus.REGISTERED) {
            onRtccStatus(Rtcc.instance().status());
        }
    }

    @Subscribe
    public void onRtccError(Rtcc.Error error) {
        // DISCONNECTED skips handleError. For NETWORK_ERROR, DISCONNECTED and BAD_CREDENTIALS, a
        // non-idle Rtcc is disconnected and an idle one interrupts the step. Other errors only go
        // to handleError.
        if (error != Rtcc.Error.DISCONNECTED) {
            handleError(error);
        }
        switch (error) {
            case NETWORK_ERROR:
            case DISCONNECTED:
            case BAD_CREDENTIALS:
                if (Rtcc.instance().status() != Rtcc.Status.IDLE) {
                    Rtcc.instance().disconnect();
                } else {
                    interruptStep();
                }
                break;
        }
    }

    @Subscribe
    public void onRtccStatus(Rtcc.Status status) {
        switch (status) {
            case IDLE:
                break;
            case CONNECTED:
                // While declined is set, this case breaks until the user is registered. The later
                // registration event brings control back here to send the decline.
                if (declined) {
                    // DataChannel sends only for a registered user: wait for the registration.
                    User user = Rtcc.instance().user();
                    if (user == null || user.getStatus() != User.RegistrationStatus.REGISTERED) {
                        break;
                    }
                    String roomName = session.params.getRoomName();

                    // The recipient is the room name, otherwise the guest-ready uid when present,
                    // otherwise a fixed fallback string.
                    if (roomName == null && session.params.getGuestReady() != null && session.params.getGuestReady().getGuestUid() != null) {
                        roomName = session.params.getGuestReady().getGuestUid();
                    }
                    if (roomName == null) {
                        roomName = "recipent";
                    }

                    Rtcc.instance().dataChannel().send("@M2M_DECLINE@".getBytes(), 0, roomName);
                    // interruptStep clears declined and, with Rtcc connected, disconnects.
                    interruptStep();
                } else {
                    connectIfRegistered();
                }
                break;
        }
    }

    @Override
    protected void interruptStep() {
        // Cleared on every interrupt, so a later connection starts with declined false.
        declined = false;
        Rtcc rtcc = Rtcc.instance();
        // Connected, connecting, disconnecting and network-lost sessions are disconnected. Only
        // from IDLE does the step unbind and fail, and other statuses do nothing.
        switch (rtcc.status()) {
            case CONNECTED:
            case NETWORK_LOST:
                rtcc.disconnect();
                break;
            case IDLE:
                unbindService();
                failWithSteps();
                break;
            case CONNECTING:
                rtcc.disconnect();
                break;
            case DISCONNECTING:
                rtcc.disconnect();
                break;
        }
    }

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
    }


    @Override
    public void onServiceConnected(ScenarioService scenarioService) {
        super.onServiceConnected(scenarioService);

        // Without network the step is interrupted before any user is built.
        if (!checkNetwork()) {
            interruptStep();
            return;
        }

        User.UserBuilder<?, ?> builder = null;
        try {
            CallContext.Role role = session.params.getRole();
            builder = createBuilder(session, Universal.getAppContext());
            // Guests and attendees read both flags from the usecase params, and hosts read them
            // from the agent's provider customizations. In both branches, auto-reconnect follows
            // the local-UDP flag and auto-register follows the USAP-TURN flag.
            if (role == CallContext.Role.ATTENDEE || role == CallContext.Role.GUEST) {
                builder.setAutoReconnect(parseFlag(session.usecase.getLocalUdpDisabledParam()));
                builder.setAutoRegister(parseFlag(session.usecase.getUsapTurnDisabledParam()));
            } else {
                boolean usapTurnDisabled = isUsapTurnDisabled(Universal.getAgentManager().getProviderCustomizations());
                builder.setAutoReconnect(isLocalUdpDisabled(Universal.getAgentManager().getProviderCustomizations()));
                builder.setAutoRegister(usapTurnDisabled);
            }

            Rtcc.instance().connect(builder);
        } catch (Exception e) {
            // When createBuilder itself threw, builder is still null in the log message. Any
            // exception here ends in interruptStep.
            e.printStackTrace();
            Universal.getLog().error("Unable to connect this user: " + builder);
            interruptStep();
        }
    }

    private static void reportDisplayName() {
        // Reads the session, the room id and the report target from CallContext.current(), not
        // from a parameter.
        CallContext session = CallContext.current();
        String agentId = CallContext.current().params.getRoomId();

        JSONObject report = new JSONObject();
        JSONObject caseReport = new JSONObject();
        try {
            // The state is "display-name-skipped" only when the room id equals "optional" and no
            // session id is set. Otherwise it is "display-name-set" with the session id.
            if ("optional".equals(agentId) && session.params.getSessionId() == null) {
                caseReport.put("state", "display-name-skipped");
            } else {
                caseReport.put("state", "display-name-set");
                caseReport.put("display_name", session.params.getSessionId());
            }

            JSONObject roleObj = new JSONObject();
            Integer priority = session.params.getPriority();
            // The invitation priority goes under "attendee" or "guest" depending on the role. A
            // host gets neither key, so its role object is left out.
            if (priority != null) {
                roleObj.put("invitation", priority);
            }
            if (session.params.getRole() == CallContext.Role.ATTENDEE) {
                caseReport.put("attendee", roleObj);
            }
            if (session.params.getRole() == CallContext.Role.GUEST) {
                caseReport.put("guest", roleObj);
            }

            report.put("case-report", caseReport);
        } catch (JSONException e) {
            // A JSON error is only printed, and the report is still sent with whatever was added
            // before it.
            e.printStackTrace();
        }

        // Attaches the case report property and display name
        ReportSender.sendCustomData(CallContext.current(), report, session.getRoomName());
    }
}
