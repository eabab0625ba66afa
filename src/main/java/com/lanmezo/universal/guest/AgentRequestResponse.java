/*
 * Moshi-mapped body returned when an agent request is created; the agent_request object is read
 * into AgentRequestData, and GuestManager hands that inner object to its caller.
 */
package com.lanmezo.universal.guest;

import com.squareup.moshi.Json;

public class AgentRequestResponse {

    public static class AgentRequestData {
        @Json(name = "id")
        public String id;

        @Json(name = "uid")
        String uid;

        @Json(name = "status")
        public String status;

        @Json(name = "partner")
        public String partner;

        @Json(name = "product")
        int productId;

        @Json(name = "case")
        String caseId;

        @Json(name = "reference")
        String reference;

        @Json(name = "waiting_time")
        public int estimatedTime;
    }

    /**
     * Stays null when the response has no agent_request key, so getData can return null even for a
     * successful body.
     */
    @Json(name = "agent_request")
    AgentRequestData data;

    public AgentRequestData getData() {
        return data;
    }
}
