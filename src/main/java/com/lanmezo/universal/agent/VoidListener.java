/*
 * Listener for calls that return no body. Here the success method takes the VoidCall type and the
 * failure method takes the VoidResult type.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;

public interface VoidListener {
    void onVoidSuccess(VoidCall result);
    void onVoidFailure(VoidResult result);

    class VoidCall extends ApiCall<Void> {

        /**
         * Leaves the call outcome empty, so every accessor returns null.
         */
        protected VoidCall() {
        }
    }

    class VoidResult extends ApiCall<Void> {

        protected VoidResult(CallResult<Void> callResult) {
            super(callResult);
        }
    }



}
