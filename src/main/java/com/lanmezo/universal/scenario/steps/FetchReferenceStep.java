/*
 * Turns a hash token into a session and prepares it for the consent step. On run, the step checks
 * the network and binds the service. When the service connects, it starts the reference fetch and
 * keeps the pending request so an interrupt can cancel it. On success, it may start a case report
 * whose id becomes the guest name. When the params carry a priority, it also fetches the
 * conference invitation and copies its fields into the params before moving to the consent step.
 * The reference and report callbacks check that the step is still ACTIVE, so replies arriving
 * after an interrupt or finish are ignored.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.CallParams;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.guest.ConferenceInvitation;
import com.lanmezo.universal.guest.GuestManager;
import com.lanmezo.universal.internal.report.ReportSender;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import retrofit2.Call;

/**
 * Fetches the reference for a hash, reports the case, fetches the invitation
 * when there is one, then moves to the consent step.
 */
public class FetchReferenceStep extends Step implements GuestManager.ReferenceCallback {

    private final CallParams hash;
    /**
     * Set in onServiceConnected and cleared by both reference callbacks. A non-null value
     * therefore means the fetch is still in flight and interruptStep can cancel it.
     */
    private Call<String> pendingRequest;

    private FetchReferenceStep(CallParams callParams) {
        this.hash = callParams;
    }

    public static Step create(CallParams hash) {
        // Only the token is checked. A null or empty token logs an error and yields null instead
        // of a step.
        if (TextUtils.isEmpty(hash.getToken())) {
            Universal.getLog().error("[hash] must not be null");
            return null;
        }
        return new FetchReferenceStep(hash);
    }

    private void fetchGuestData(final CallContext session) {
        // With no priority there is no invitation to fetch, so the step moves on to consent at
        // once.
        if (session.params.getPriority() != null) {
            Universal.getGuestManager().fetchConferenceInvitation(session, new GuestManager.InvitationCallback() {
                @Override
                public void onFailure() {
                    failWithSteps();
                }

                @Override
                public void onSuccess(ConferenceInvitation invitation) {
                    if (!isState(StepState.ACTIVE)) {
                        return;
                    }
                    // The invitation fields overwrite subject, room name, call title and guest
                    // name, so the case report id stored earlier as guest name is replaced here.
                    // reportByRole then runs again with the updated params and no callback.
                    session.params.setSubject(invitation.getMpi());
                    session.params.setRoomName(invitation.getHostLogin());
                    session.params.setCallTitle(invitation.getSuffix());
                    session.params.setGuestName(invitation.getCaseReportId());
                    ReportSender.reportByRole(session, null);
                    proceed(session);
                }
            });
        } else {
            proceed(session);
        }
    }

    private void proceed(CallContext session) {
        succeed(ConsentStep.create(session));
    }

    @Override
    protected void onFinish() {
        Universal.unregister(this);
    }

    @Override
    public void onSuccess(final CallContext session) {
        // Cleared before the ACTIVE check, so interruptStep never tries to cancel a request that
        // has already answered.
        pendingRequest = null;
        if (!isState(StepState.ACTIVE)) {
            return;
        }
        // reportByRole returns whether a report was started. Only then does the callback drive the
        // flow, storing the case report id as guest name before fetching guest data, or unbinding
        // and failing on error.
        boolean reportStarted = ReportSender.reportByRole(session, new ReportSender.ReportCallback() {
            @Override
            public void onId(String caseReportId) {
                if (!isState(StepState.ACTIVE)) {
                    return;
                }
                Log.d("FetchReferenceStep", "onCaseReportSuccess() called with: id = [" + caseReportId + "]");
                session.params.setGuestName(caseReportId);
                fetchGuestData(session);
            }

            @Override
            public void onFailure() {
                if (!isState(StepState.ACTIVE)) {
                    return;
                }
                Log.e("FetchReferenceStep", "onCaseReportError: ");
                unbindService();
                failWithSteps();
            }
        });

        // When no report is started, we proceed directly to the next step.
        if (!reportStarted) {
            fetchGuestData(session);
        }
    }

    @Override
    protected void onRun() {
        // Without network the step fails before binding, so onServiceConnected never runs and no
        // fetch starts.
        if (!checkNetwork()) {
            failWithSteps();
            return;
        }
        bindService();
    }

    @Override
    public void onFailure() {
        pendingRequest = null;
        if (!isState(StepState.ACTIVE)) {
            return;
        }
        unbindService();
        failWithSteps();
    }


    // Object override
    // ------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "FetchReferenceStep{" + "hash='" + hash.getToken() + '\'' + '}';
    }

    // ------------------------------------------------------------------------------------

    @Override
    protected void interruptStep() {
        // Only a live, uncancelled request is cancelled. The superclass interrupt runs in every
        // case.
        if (pendingRequest != null && !pendingRequest.isCanceled()) {
            pendingRequest.cancel();
        }
        super.interruptStep();
    }

    // ------------------------------------------------
    // -- UNIVERSAL EVENTS
    // ------------------------------------------------

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
    }

    @Override
    public void onServiceConnected(ScenarioService scenarioService) {
        super.onServiceConnected(scenarioService);
        Log.d("FetchReferenceStep", "onServiceConnected() called with: service = [" + scenarioService + "]");
        // The fetch starts only after bindService in onRun has connected the service. Its result
        // arrives through onSuccess or onFailure on this step.
        pendingRequest = Universal.getGuestManager().fetchReference(hash, this);
    }
}
