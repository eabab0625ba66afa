package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;

/**
 * Callbacks around a Code operation. Both event types wrap an ApiCall with no response body.
 */
public interface CodeCallbacks {
    class CodeRequest extends ApiCall<Void> {
        protected CodeRequest(Code code) {
        }
    }

    class CodeResult extends ApiCall<Void> {
        protected CodeResult(CallResult<Void> callResult, Code code) {
            super(callResult);
        }
    }

    void onCodeRequest(CodeRequest request);

    void onCodeResult(CodeResult result);
}
