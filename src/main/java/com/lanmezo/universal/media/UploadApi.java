/*
 * Declares the Retrofit calls for posting one picture and for creating a picture group. Each call
 * has two variants that differ only in the auth header: a hash header built from a BearerAuth, or
 * a token header taken as a raw string. All of them send and accept the JSON:API media type.
 */
package com.lanmezo.universal.media;

import com.lanmezo.universal.api.BearerAuth;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

interface UploadApi {

    /**
     * Answers with no body, so callers judge the result by status code alone.
     */
    @Headers({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @POST("v2/upload-pictures")
    Call<Void> uploadPictureWithHash(@Header("X-Authorization-Hash") BearerAuth hashAuth, @Body UploadRequest2 request);

    @Headers({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @POST("v2/upload-pictures")
    Call<Void> uploadPictureWithToken(@Header("X-Authorization-Token") String token, @Body UploadRequest2 request);

    @Headers({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @POST("v2/upload-picture-groups")
    Call<UploadClient.UploadResponse> createGroupWithHash(@Header("X-Authorization-Hash") BearerAuth hashAuth, @Body UploadRequest request);

    @Headers({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @POST("v2/upload-picture-groups")
    Call<UploadClient.UploadResponse> createGroupWithToken(@Header("X-Authorization-Token") String token, @Body UploadRequest request);
}
