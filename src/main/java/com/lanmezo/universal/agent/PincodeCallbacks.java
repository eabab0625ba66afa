/*
 * Defines the listener pair for a pincode call: onPincodeRequest receives the request wrapper, and
 * onPincodeResult receives the JSON:API pincode call result together with the resulting Code,
 * readable through getCode.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface PincodeCallbacks {
    void onPincodeRequest(PincodeRequest request);

    void onPincodeResult(PincodeResult result);

    class PincodeRequest extends ApiCall<JsonApi.Document<Pincode>> {
        protected PincodeRequest() {
        }

        protected PincodeRequest(CallResult<JsonApi.Document<Pincode>> callResult) {
            super(callResult);
        }
    }

    class PincodeResult extends ApiCall<JsonApi.Document<Pincode>> {
        final Code code;

        protected PincodeResult(CallResult<JsonApi.Document<Pincode>> callResult,
                                Code code) {
            super(callResult);
            this.code = code;
        }

        public Code getCode() {
            return code;
        }
    }
}
