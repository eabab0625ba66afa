/*
 * Declares the Retrofit endpoints the agent layer calls, all exchanging JSON:API documents:
 * fetching and patching the identity, creating and updating recordings, reading a usecase, reading
 * or deleting a pincode, and creating or deleting authorization tokens. Each method only builds a
 * Call, and nothing reaches the network until the caller executes or enqueues it.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.JsonApi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface AgentService {
    /**
     * The include list asks the server to embed related resources in the included array, where
     * AgentData resolves them; removing a name such as consent or integrations leaves the matching
     * AgentData field null or empty.
     */
    @GET("v2/identity?include=provider,consent,usecases,guest-product,guest-language,guest-location,guest-product.usecase,pincode,pincode.usecase,pincode.case-report,provider.customizations,usecases.customizations,offline-media-usecases,live-ocr-models,integrations")
    @Headers("Accept: application/vnd.api+json")
    Call<JsonApi.Document<Identity>> getIdentity(
            @Header("X-Authorization-Token") BearerAuth authorizationToken
    );

    @POST("v2/recordings")
    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"
    })
    Call<JsonApi.Document<Recording>> createRecording(
            @Header("X-Authorization-Token") BearerAuth authorizationToken,
            @Body JsonApi.Document<Recording> recording
    );

    @PATCH("v2/recordings/{id}")
    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"
    })
    Call<JsonApi.Document<Recording>> updateRecording(
            @Header("X-Authorization-Token") BearerAuth authorizationToken,
            @Path("id") String recordingId,
            @Body JsonApi.Document<Recording> recording
    );

    @GET("v2/usecases/{id}")
    @Headers("Accept: application/vnd.api+json")
    Call<JsonApi.Document<Usecase>> getUsecase(
            @Header("X-Authorization-Token") BearerAuth authorizationToken,
            @Path("id") String usecaseId
    );

    @GET("v2/pincodes/{id}?include=usecase,case-report")
    @Headers("Accept: application/vnd.api+json")
    Call<JsonApi.Document<Pincode>> getPincode(
            @Header("X-Authorization-Token") BearerAuth authorizationToken,
            @Path("id") String pincodeId
    );

    /**
     * Delete calls return Call<Void>, so only the HTTP status signals the outcome.
     */
    @DELETE("v2/pincodes/{id}")
    @Headers("Accept: application/vnd.api+json")
    Call<Void> deletePincode(
            @Header("X-Authorization-Token") BearerAuth authorizationToken,
            @Path("id") String pincodeId
    );

    /**
     * Token creation and deletion send no X-Authorization-Token header, unlike every other
     * endpoint here.
     */
    @POST("v2/authorization-tokens")
    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"
    })
    Call<JsonApi.Document<AuthorizationToken>> createAuthorizationToken(
            @Body JsonApi.Document<AuthorizationToken> bearerToken
    );

    @DELETE("v2/authorization-tokens/{id}")
    @Headers("Accept: application/vnd.api+json")
    Call<Void> deleteAuthorizationToken(
            @Path("id") String oldToken
    );

    /**
     * Sends a partial Identity document; a built Identity carries the type identities plus the
     * client attributes such as os-version and fcm-token.
     */
    @PATCH("v2/identity")
    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"
    })
    Call<JsonApi.Document<Identity>> updateIdentity(
            @Header("X-Authorization-Token") BearerAuth authorizationToken,
            @Body JsonApi.Document<Identity> identityPatch
    );
}
