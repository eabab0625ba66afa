/*
 * Listener for an agent state change. The success and failure values both wrap a call outcome
 * whose body is an identity document.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface AgentStateListener {
    void onStateChanged(AgentStateResult result);
    void onStateFailed(AgentStateCall result);

    // Classes

    class AgentStateCall extends ApiCall<JsonApi.Document<Identity>> {
        /**
         * Leaves the call outcome empty, so call(), response() and error() all return null; this
         * is for a failure raised without any HTTP call.
         */
        protected AgentStateCall() {
        }

        protected AgentStateCall(CallResult<JsonApi.Document<Identity>> callResult) {
            super(callResult);
        }
    }

    class AgentStateResult extends ApiCall<JsonApi.Document<Identity>> {
        protected AgentStateResult(CallResult<JsonApi.Document<Identity>> callResult, String codeState) {
            super(callResult);
        }
    }
}
