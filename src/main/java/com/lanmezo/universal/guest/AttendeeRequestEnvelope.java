/*
 * Builds the JSON body that asks for an agent, wrapped under the agent_request key. The
 * constructor copies its arguments into the inner AttendeeRequest and derives the device type from
 * the Context, so a Context is needed only while the body is being built.
 */
package com.lanmezo.universal.guest;

import android.content.Context;

import com.squareup.moshi.Json;

public class AttendeeRequestEnvelope {

    public static class AttendeeRequest {

        /**
         * status, clientMode and os are constants sent with every request; only the other fields
         * come from constructor arguments.
         */
        @Json(name = "status")
        String status = "attendee_request";

        @Json(name = "clientMode")
        String clientMode = "mobileApp";

        @Json(name = "os")
        String os = "android";

        @Json(name = "partner")
        String partner;

        @Json(name = "uid")
        String uid;

        @Json(name = "usecase")
        int usecaseId;

        @Json(name = "product")
        int productId;

        @Json(name = "device")
        String device;

        @Json(name = "reference")
        String reference;

        @Json(name = "case")
        String caseId;

        public AttendeeRequest(Context context, String partner, String uid, int usecaseId, int productId, String reference, String caseId) {
            this.partner = partner;
            this.uid = uid;
            this.usecaseId = usecaseId;
            this.productId = productId;
            this.reference = reference;
            this.caseId = caseId;
            // Screens whose smallest width is 600dp or more count as tablets: a width of 600 gives
            // "tablet" and 599 gives "mobile". The value is read once, so later configuration
            // changes do not alter a body that has already been built.
            this.device = context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "mobile";
        }
    }

    /**
     * Uses the same agent_request key that AgentRequestResponse reads back and CancelRequest
     * sends.
     */
    @Json(name = "agent_request")
    AttendeeRequest data;

    public AttendeeRequestEnvelope(Context context, String partner, String uid, int usecaseId, int productId, String reference, String caseId) {
        data = new AttendeeRequest(context, partner, uid, usecaseId, productId, reference, caseId);
    }

}
