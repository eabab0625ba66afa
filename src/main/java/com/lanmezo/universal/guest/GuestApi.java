/*
 * Retrofit interface for the guest endpoints: agent requests, conference invitations, attendee
 * references and call creation. Most endpoints carry a TokenReference in X-Authorization. The Call
 * endpoint instead sends a BearerAuth in X-Authorization-Hash with JSON:API media types. The
 * methods with a @Url parameter target a full URL in place of the base-relative path, which lets
 * callers direct the same body to a URL supplied by the server.
 */
package com.lanmezo.universal.guest;

import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.api.TokenReference;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface GuestApi {

    /**
     * Same body as cancelAgentRequest, but sent to an absolute URL rather than to a path built
     * from the id.
     */
    @PUT
    Call<Void> cancelRequestAt(@Header("X-Authorization") TokenReference token, @Url HttpUrl url, @Body CancelRequest body);

    /**
     * The path id is filled from the argument named priority.
     */
    @GET("v1.7/external/conferenceInvitations/{id}")
    Call<ConferenceInvitation> getConferenceInvitation(@Header("X-Authorization") TokenReference token, @Path("id") int priority);

    @POST("v1.7/external/agentRequests")
    Call<AgentRequestResponse> createAgentRequest(@Header("X-Authorization") TokenReference token, @Body AttendeeRequestEnvelope request);

    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8",
    })
    @POST("v2/calls")
    Call<JsonApi.Document<Calls>> createCall(@Header("X-Authorization-Hash") BearerAuth token, @Body JsonApi.Document<Calls> body);

    /**
     * Needs no token header. The body arrives as a raw string, and GuestManager parses it itself.
     * Accept-Language carries the device language.
     */
    @GET("v1.7/attendee/references/{ref}")
    Call<String> getAttendeeReference(@Header("Accept-Language") String language, @Path("ref") String reference);

    /**
     * Absolute-URL form of createAgentRequest, with the same body and the same response type.
     */
    @POST
    Call<AgentRequestResponse> createAgentRequestAt(@Header("X-Authorization") TokenReference token, @Url HttpUrl url, @Body AttendeeRequestEnvelope request);

    @PUT("v1.7/external/agentRequests/{id}")
    Call<Void> cancelAgentRequest(@Header("X-Authorization") TokenReference token, @Path("id") String id, @Body CancelRequest body);
}
