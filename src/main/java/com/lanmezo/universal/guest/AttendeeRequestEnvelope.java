package com.lanmezo.universal.guest;

import android.content.Context;

import e.b.a.g_2;

/**
 * Wraps the request under agent_request, the same key that AgentRequestResponse and CancelRequest
 * use.
 */
public class AttendeeRequestEnvelope {

    public static class AttendeeRequest {

        @g_2(name = "status")
        String status = "attendee_request";

        @g_2(name = "clientMode")
        String clientMode = "mobileApp";

        @g_2(name = "os")
        String os = "android";

        @g_2(name = "partner")
        String partner;

        @g_2(name = "uid")
        String uid;

        @g_2(name = "usecase")
        int usecaseId;

        @g_2(name = "product")
        int productId;

        @g_2(name = "device")
        String device;

        @g_2(name = "reference")
        String reference;

        @g_2(name = "case")
        String caseId;

        public AttendeeRequest(Context context, String partner, String uid, int usecaseId, int productId, String reference, String caseId) {
            this.partner = partner;
            this.uid = uid;
            this.usecaseId = usecaseId;
            this.productId = productId;
            this.reference = reference;
            this.caseId = caseId;
            // A smallest width of 600dp or more reports tablet. For example, 600 gives tablet and
            // 599 gives mobile. It is read once here, so later configuration changes do not update
            // it.
            this.device = context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "mobile";
        }
    }

    @g_2(name = "agent_request")
    AttendeeRequest data;

    public AttendeeRequestEnvelope(Context context, String partner, String uid, int usecaseId, int productId, String reference, String caseId) {
        data = new AttendeeRequest(context, partner, uid, usecaseId, productId, reference, caseId);
    }

}
