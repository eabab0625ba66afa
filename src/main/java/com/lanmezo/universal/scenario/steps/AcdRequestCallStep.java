/*
 * Requests an agent for an external ACD queue through the guest manager once the call is ready. A
 * request can also arrive as an "@INCOMING_REQUEST@" out-of-band message carrying agent request
 * data. Either path stores an HttpAcdRequest and posts it on the SDK bus if it is active; an
 * inactive one interrupts the step. Interrupting cancels the stored request with the guest manager
 * and clears it before the base interruption runs.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.JsonMapper;
import com.lanmezo.universal.guest.AgentRequestResponse.AgentRequestData;
import com.lanmezo.universal.guest.GuestManager;
import com.lanmezo.universal.guest.HttpAcdRequest;
import com.lanmezo.universal.scenario.Scenario;

import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;

public class AcdRequestCallStep extends AbstractCallStep implements
        GuestManager.AgentRequestCallback,
        GuestManager.CancelCallback {

    private final String queue;
    private HttpAcdRequest acdRequest;

    AcdRequestCallStep(final CallContext delegate, final String externalQueue) {
        super(delegate);
        this.queue = externalQueue;
    }

    @Override
    protected void onCallReady() {
        super.onCallReady();
        final GuestManager guestManager = Universal.getGuestManager();
        guestManager.requestAgentRequest(getDelegate(), queue, this);
    }

    @Override
    protected void onUnhandledOutOfBand(final DataChannelOutOfBandEvent oobEvent) {
        // Base handling runs first, so ACD info and call request messages are still answered.
        super.onUnhandledOutOfBand(oobEvent);
        final byte[] payload = oobEvent.getPayload();
        if (payload == null) {
            return;
        }
        final String s = new String(payload);
        if (s.startsWith("@INCOMING_REQUEST@")) {
            // 18 is the length of "@INCOMING_REQUEST@"; the remainder is mapped as JSON, and a
            // null result (unmappable data) is ignored.
            final String data = s.substring(18);
            final AgentRequestData requestData = JsonMapper.fromJson(AgentRequestData.class, data);
            if (requestData != null) {
                startRequest(requestData);
            }
        }
    }

    @Override
    public void onFailure() {
    }

    public HttpAcdRequest getAcdRequest() {
        return acdRequest;
    }

    @Override
    public void onSuccess(final AgentRequestData data) {
        startRequest(data);
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure2() {
        Universal.getLog().error("onRequestAgentError");

        interruptStep();
    }

    private void startRequest(AgentRequestData data) {
        // Each new request replaces the stored one, so only the latest is cancelled on interrupt.
        final HttpAcdRequest request = new HttpAcdRequest(data.id, data.partner, data.estimatedTime, data.status);
        this.acdRequest = request;

        // The inactive request is already stored, so the interrupt below also cancels it with the
        // guest manager.
        if (!acdRequest.isActive()) {
            interruptStep();
            return;
        }
        rtcc.bus().post(request);
    }


    @Override
    protected void interruptStep() {
        if (acdRequest != null) {
            final GuestManager guestManager = Universal.getGuestManager();
            guestManager.cancelRequest(getDelegate(), acdRequest, this);
            // Cleared so that a second interrupt does not cancel again.
            acdRequest = null;
        }
        super.interruptStep();
    }

    @Override
    protected void onBind(Scenario scenario) {
        super.onBind(scenario);
    }

}
