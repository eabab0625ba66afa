/*
 * Callback with a success method and a failure method for a call that yields an identity document.
 * The success result also carries the agent; the failure result carries only the call outcome.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface AgentCallback {
    void onResult(AgentCallbackResult result);
    void onFailure(AgentCallbackCall result);

    class AgentCallbackCall extends ApiCall {
        protected AgentCallbackCall(CallResult callResult) {
            super(callResult);
        }
    }

    class AgentCallbackResult extends ApiCall<JsonApi.Document<Identity>> {
        /**
         * Kept next to the call outcome so a receiver gets the agent without reading it back from
         * the response body.
         */
        final Agent agent;
        protected AgentCallbackResult(CallResult<JsonApi.Document<Identity>> callResult, Agent agent) {
            super(callResult);
            this.agent = agent;
        }
    }
}
