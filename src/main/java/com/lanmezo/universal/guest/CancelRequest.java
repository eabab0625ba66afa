package com.lanmezo.universal.guest;

import e.b.a.g_2;

/**
 * Cancel body, nested under agent_request; status is always attendee_cancel.
 */
class CancelRequest {

    @g_2(name = "agent_request")
    private CancelBody data;

    CancelRequest(String id) {
        data = new CancelBody(id);
    }

    public static class CancelBody {

        @g_2(name = "status")
        String status = "attendee_cancel";

        @g_2(name = "id")
        String id;

        CancelBody(String id) {
            this.id = id;
        }

    }

}
