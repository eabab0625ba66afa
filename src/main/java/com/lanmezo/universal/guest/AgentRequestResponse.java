package com.lanmezo.universal.guest;

import e.b.a.g_2;

/**
 * Reply to creating an agent request. The payload sits under agent_request, matching the envelope
 * that was sent.
 */
public class AgentRequestResponse {

    public static class AgentRequestData {
        @g_2(name = "id")
        public String id;

        @g_2(name = "uid")
        String uid;

        @g_2(name = "status")
        public String status;

        @g_2(name = "partner")
        public String partner;

        @g_2(name = "product")
        int productId;

        @g_2(name = "case")
        String caseId;

        @g_2(name = "reference")
        String reference;

        @g_2(name = "waiting_time")
        public int estimatedTime;
    }

    @g_2(name = "agent_request")
    AgentRequestData data;

    public AgentRequestData getData() {
        return data;
    }
}
