/*
 * Defines the listener pair for a usecase call: onUsecaseRequest receives the request wrapper, and
 * onUsecaseResult receives the JSON:API usecase call result together with a Usecase, exposed
 * through getUsecase.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface UsecaseCallbacks {
    class UsecaseRequest extends ApiCall<JsonApi.Document<Usecase>> {
        protected UsecaseRequest() {
        }

        /**
         * Variant that hands a finished usecase call result to the base ApiCall.
         */
        protected UsecaseRequest(CallResult<JsonApi.Document<Usecase>> callResult) {
            super(callResult);
        }
    }

    class UsecaseResult extends ApiCall<JsonApi.Document<Usecase>> {
        final Usecase usecase;

        protected UsecaseResult(CallResult<JsonApi.Document<Usecase>> callResult,
                                Usecase usecase) {
            super(callResult);
            this.usecase = usecase;
        }

        public Usecase getUsecase() {
            return usecase;
        }
    }

    void onUsecaseRequest(UsecaseRequest request);

    void onUsecaseResult(UsecaseResult result);
}
