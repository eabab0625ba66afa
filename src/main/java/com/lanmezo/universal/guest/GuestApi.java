package com.lanmezo.universal.guest;

import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.api.TokenReference;

import f.t;

import h.y.e_2;
import h.y.h_2;
import h.y.i;
import h.y.m;
import h.y.n;
import h.y.q;
import h.y.v;

public interface GuestApi {

    /**
     * Takes the target as a URL argument instead of a fixed path. GuestManager uses it when the
     * request carries its own url.
     */
    @n
    h.b<Void> cancelRequestAt(@h_2("X-Authorization") TokenReference token, @v t url, @h.y.a CancelRequest body);

    /**
     * GuestManager passes the call priority here, or 0 when the params have none.
     */
    @e_2("v1.7/external/conferenceInvitations/{id}")
    h.b<ConferenceInvitation> getConferenceInvitation(@h_2("X-Authorization") TokenReference token, @q("id") int priority);

    @m("v1.7/external/agentRequests")
    h.b<AgentRequestResponse> createAgentRequest(@h_2("X-Authorization") TokenReference token, @h.y.a AttendeeRequestEnvelope request);

    /**
     * This is the only endpoint with JSON:API media types, and it authenticates with BearerAuth in
     * X-Authorization-Hash rather than a TokenReference.
     */
    @i({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8",
    })
    @m("v2/calls")
    h.b<JsonApi.Document<Calls>> createCall(@h_2("X-Authorization-Hash") BearerAuth token, @h.y.a JsonApi.Document<Calls> body);

    /**
     * Carries no token header. The reply is kept as a raw string and parsed by Scenario2 in
     * GuestManager.
     */
    @e_2("v1.7/attendee/references/{ref}")
    h.b<String> getAttendeeReference(@h_2("Accept-Language") String language, @q("ref") String reference);

    @m
    h.b<AgentRequestResponse> createAgentRequestAt(@h_2("X-Authorization") TokenReference token, @v t url, @h.y.a AttendeeRequestEnvelope request);

    @n("v1.7/external/agentRequests/{id}")
    h.b<Void> cancelAgentRequest(@h_2("X-Authorization") TokenReference token, @q("id") String id, @h.y.a CancelRequest body);
}
