/*
 * Defines the listener pair for an operation on a Code that returns no body, so both request and
 * result carry ApiCall<Void>; the result exposes the Code involved.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;

public interface CodeCallbacks {
    class CodeRequest extends ApiCall<Void> {
        protected CodeRequest(Code code) {
        }
    }

    class CodeResult extends ApiCall<Void> {
        final Code code;

        protected CodeResult(CallResult<Void> callResult, Code code) {
            super(callResult);
            this.code = code;
        }

        public Code getCode() {
            return code;
        }
    }

    void onCodeRequest(CodeRequest request);

    void onCodeResult(CodeResult result);
}
