/*
 * Keeps a guest from going on until they have answered a consent. create either skips ahead or
 * builds a step that, when run, binds the service and posts a consent request on the Rtcc bus. The
 * step is registered with Universal from bind until finish, and result events reach it only in
 * that window. A matching result is reported first. Acceptance then moves on to the display-name
 * step, and refusal unbinds the service and fails.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.consent.Consent2;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.consent.ConsentResultEvent;
import com.lanmezo.universal.internal.report.ReportSender;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

public class ConsentStep extends Step implements Step.DataProvider {

    private final CallContext session;
    private final Consent2 consent;

    private ConsentStep(CallContext session, Consent2 consent) {
        this.session = session;
        this.consent = consent;
    }

    static Step create(CallContext session) {

        Usecase usecase = session.usecase;
        // Hosts never get this step. A guest skips it when the guest usecase has no consent, or
        // when hasSession is Boolean.TRUE. A null hasSession counts as no session, and the null
        // check keeps unboxing from throwing.
        if (session.params.getRole() == CallContext.Role.HOST) {
            return PermissionsStep.chooseStep(session);
        } else {
            // No consent or consent already given
            Consent2 consent = usecase.getGuest().consent;
            Boolean hasSession = session.params.hasSession();
            if (consent == null || (hasSession != null && hasSession)) {
                return DisplayNameStep.create(session);
            } else {
                return new ConsentStep(session, consent);
            }
        }
    }

    @Override
    protected void onFinish() {
        Universal.unregister(this);
    }

    @Override
    protected void onRun() {
        bindService();
        Rtcc.instance().bus().post(new ConsentRequestEvent(consent));
    }

    @Override
    public CallContext getDelegate() {
        return session;
    }

    // ------------------------------------------------
    // ---- EVENTS
    // ------------------------------------------------

    @Subscribe
    public void onConsentResultEvent(ConsentResultEvent event) {
        CallContext session = this.session;
        Usecase usecase = session.usecase;
        // create only returns this step for non-hosts, so a host role here throws instead of
        // handling an agent result.
        if (session.params.getRole() == CallContext.Role.HOST) {
            throw new UnsupportedOperationException("Agent Consent Result");
        } else {
            Consent2 expectedConsent = usecase.getGuest().consent;
            Consent2 consent = event.getConsent();
            // A result with no configured consent, or with a different id, is logged and dropped.
            // The step stays active and waits for another result.
            if (expectedConsent == null || expectedConsent.getId() != consent.getId()) {
                // when "The Consent is not valid"
                Universal.getLog().error("Consent not matching with current configuration");
                return;
            }

            // The report goes out before the status switch, so any other status is reported but
            // leaves the step running.
            ReportSender.sendConsentReport(this.session, consent);

            switch (consent.getStatus()) {
                case ACCEPTED:
                    Universal.getLog().info("Consent accepted");
                    succeed(DisplayNameStep.create(this.session));
                    break;
                case REFUSED:
                    unbindService();
                    fail("Consent refused");
                    break;
            }
        }
    }

    // ------------------------------------------------
    // -- UNIVERSAL EVENTS
    // ------------------------------------------------

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
    }
}
