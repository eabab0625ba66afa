/*
 * Listener for a consent request. On success it receives a result carrying the identity document.
 * On failure it receives a call that may have no call outcome at all.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface ConsentListener {

    void onConsentGranted(ConsentResult result);
    void onConsentFailed(ConsentCall call);

    // Classes

    class ConsentCall extends ApiCall<JsonApi.Document<Identity>> {
        /**
         * Public so a failure can be built outside this package without an HTTP call; every
         * accessor then returns null.
         */
        public ConsentCall() {
        }

        protected ConsentCall(CallResult<JsonApi.Document<Identity>> callResult) {
            super(callResult);
        }
    }

    class ConsentResult extends ApiCall<JsonApi.Document<Identity>> {
        private final JsonApi.Document<Identity> document;

        /**
         * The document is passed on its own rather than taken from the response, so getDocument
         * returns exactly what the caller supplied.
         */
        protected ConsentResult(CallResult<JsonApi.Document<Identity>> callResult, JsonApi.Document<Identity> document) {
            super(callResult);
            this.document = document;
        }

        public JsonApi.Document<Identity> getDocument() {
            return document;
        }
    }
}
