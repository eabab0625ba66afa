/*
 * Listener for a recording upload. It receives a result on success and a call value on failure,
 * and both wrap a recording document.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface RecordingUploadListener {
    void onUploaded(RecordingUploadResult result);
    void onUploadFailed(RecordingUploadCall call);


    // Classes

    class RecordingUploadCall extends ApiCall<JsonApi.Document<Recording>> {

        /**
         * The failure form without an HTTP call; every ApiCall accessor returns null for this one.
         */
        protected RecordingUploadCall(Recording recording) {
        }

        protected RecordingUploadCall(CallResult<JsonApi.Document<Recording>> callResult, Recording recording) {
            super(callResult);
        }
    }

    class RecordingUploadResult extends ApiCall<JsonApi.Document<Recording>> {

        /**
         * Only the call outcome is kept, so the body is read through response().
         */
        protected RecordingUploadResult(CallResult<JsonApi.Document<Recording>> callResult, Recording recording) {
            super(callResult);
        }
    }
}
