/*
 * Listener told when a recording starts and when it stops. Both notifications are call values
 * whose body type is a recording document.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

public interface RecordingListener {
    void onRecordingStarted(RecordingStartCall result);
    void onRecordingStopped(RecordingStopCall result);

    // Classes

    class RecordingStartCall extends ApiCall<JsonApi.Document<Recording>> {

        /**
         * No call outcome is stored, so call(), response() and error() return null for a start
         * reported without an HTTP call.
         */
        protected RecordingStartCall(Recording recording) {
        }

        protected RecordingStartCall(CallResult<JsonApi.Document<Recording>> callResult, Recording recording) {
            super(callResult);
        }
    }

    class RecordingStopCall extends ApiCall<JsonApi.Document<Recording>> {

        /**
         * Only the call outcome is kept; the recording argument is not stored.
         */
        protected RecordingStopCall(CallResult<JsonApi.Document<Recording>> callResult, Recording recording) {
            super(callResult);
        }
    }
}
