package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

import java.util.List;

/**
 * Callbacks for the identity fetch. Both events wrap the Document<Identity> call.
 */
public interface AgentCallbacks {
    class AgentRequest extends ApiCall<JsonApi.Document<Identity>> {

        protected AgentRequest() {
        }

        protected AgentRequest(CallResult<JsonApi.Document<Identity>> callResult) {
            super(callResult);
        }
    }

    /**
     * Carries the agent data as applied by the fetch, next to the call result.
     */
    class AgentResult extends ApiCall<JsonApi.Document<Identity>> {
        final Agent agent;
        final List<Usecase> usecases;
        final Consent consent;
        final Code code;

        protected AgentResult(CallResult<JsonApi.Document<Identity>> callResult,
                              Agent agent,
                              List<Usecase> usecases,
                              Consent consent,
                              Code code) {
            super(callResult);
            this.agent = agent;
            this.usecases = usecases;
            this.consent = consent;
            this.code = code;
        }

        public Agent getAgent() {
            return agent;
        }

        public List<Usecase> getUsecases() {
            return usecases;
        }

        public Consent getConsent() {
            return consent;
        }

        public Code getCode() {
            return code;
        }
    }

    void onAgentRequest(AgentRequest request);

    void onAgentResult(AgentResult result);
}
