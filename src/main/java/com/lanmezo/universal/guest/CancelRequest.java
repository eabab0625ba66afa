/*
 * Body for cancelling an agent request: an id under agent_request with the fixed status
 * "attendee_cancel".
 */
package com.lanmezo.universal.guest;

import com.squareup.moshi.Json;

class CancelRequest {

    @Json(name = "agent_request")
    private CancelBody data;

    CancelRequest(String id) {
        data = new CancelBody(id);
    }

    public static class CancelBody {

        @Json(name = "status")
        String status = "attendee_cancel";

        @Json(name = "id")
        String id;

        CancelBody(String id) {
            this.id = id;
        }

    }

}
