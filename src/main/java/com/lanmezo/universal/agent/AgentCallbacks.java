/*
 * Defines the listener pair for the identity fetch: onAgentRequest receives an AgentRequest, and
 * onAgentResult receives an AgentResult that wraps the JSON:API identity call result together with
 * the resulting Agent.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

import java.util.List;

public interface AgentCallbacks {
    class AgentRequest extends ApiCall<JsonApi.Document<Identity>> {

        protected AgentRequest() {
        }

        /**
         * Variant that hands a finished identity call result to the base ApiCall.
         */
        protected AgentRequest(CallResult<JsonApi.Document<Identity>> callResult) {
            super(callResult);
        }
    }

    /**
     * Carries the agent as applied by the fetch, next to the call result.
     */
    class AgentResult extends ApiCall<JsonApi.Document<Identity>> {
        final Agent agent;

        protected AgentResult(CallResult<JsonApi.Document<Identity>> callResult,
                              Agent agent,
                              List<Usecase> usecases,
                              Consent consent,
                              Code code) {
            super(callResult);
            this.agent = agent;
        }

        public Agent getAgent() {
            return agent;
        }
    }

    void onAgentRequest(AgentRequest request);

    void onAgentResult(AgentResult result);
}
