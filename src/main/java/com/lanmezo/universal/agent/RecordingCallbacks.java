/*
 * Defines the listener pair for a recording call: onRecordingRequest receives the request wrapper,
 * and onRecordingResult receives the JSON:API recording call result along with a Recording,
 * exposed through getRecording.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface RecordingCallbacks {
    void onRecordingRequest(RecordingRequest request);

    void onRecordingResult(RecordingResult result);

    class RecordingRequest extends ApiCall<JsonApi.Document<Recording>> {
        protected RecordingRequest() {
        }

        /**
         * Variant that hands a finished recording call result to the base ApiCall.
         */
        protected RecordingRequest(CallResult<JsonApi.Document<Recording>> callResult) {
            super(callResult);
        }
    }

    class RecordingResult extends ApiCall<JsonApi.Document<Recording>> {
        final Recording recording;

        protected RecordingResult(CallResult<JsonApi.Document<Recording>> callResult,
                                  Recording recording) {
            super(callResult);
            this.recording = recording;
        }

        public Recording getRecording() {
            return recording;
        }
    }
}
