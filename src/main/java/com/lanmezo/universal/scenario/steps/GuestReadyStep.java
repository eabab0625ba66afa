/*
 * Handles a guest-ready message on the host side. The factory builds HOST call params only when
 * the agent manager holds a code and the message matches it. On run the step needs a network and a
 * signed-in agent, then binds the scenario service. Once connected, it asks the agent manager to
 * refresh the usecase named by the message's usecase id. A usecase result moves on to a consent
 * step with a fresh call context, while a usecase request unbinds and interrupts.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.UsecaseCallbacks;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.CallParams;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

public class GuestReadyStep extends Step implements UsecaseCallbacks {

    final CallParams hostConfig;
    private final String guestId;

    private GuestReadyStep(CallParams config, String guestId) {
        this.hostConfig = config;
        this.guestId = guestId;
    }

    /**
     * Returns null when no code is held or the message does not match it; there is then no step to
     * run.
     */
    public static GuestReadyStep create(GuestReady data) {
        final Code code = Universal.getAgentManager().getCode();
        if (code == null) {
            return null;
        }
        if (!data.matchesCode(code)) {
            return null;
        }
        final CallParams config = new CallParams();
        config.setRole(CallContext.Role.HOST);
        config.setCode(code);
        config.setGuestReady(data);
        // The usecase id, as a string, is what onServiceConnected passes to refreshUsecase.
        return new GuestReadyStep(config, String.valueOf(data.getUsecaseId()));
    }

    @Override
    protected void onRun() {
        if (!checkNetwork()) {
            failWithSteps();
            return;
        }
        if (Universal.getAgentManager().getAgent() == null) {
            failWithSteps();
            return;
        }
        // The refresh waits for the service connection rather than starting here.
        bindService();
    }

    @Override
    public void onUsecaseRequest(UsecaseRequest request) {
        // The service is unbound before interrupting, so the step does not stay bound.
        unbindService();
        interruptStep();
    }

    @Override
    public void onUsecaseResult(UsecaseResult result) {
        CallContext callContext = new CallContext(hostConfig, result.getUsecase());
        succeed(ConsentStep.create(callContext));
    }

    @Override
    public void onServiceConnected(ScenarioService service) {
        super.onServiceConnected(service);
        Universal.getAgentManager().refreshUsecase(guestId, this);
    }

    @Override
    protected void onBind(Scenario scenario) {
    }

    @Override
    protected void onFinish() {
    }
}
