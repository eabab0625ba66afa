/*
 * Declares the Retrofit calls for offline media: one creates a session from a JSON:API body, and
 * the other posts a metadata part and a file part as multipart to a caller-supplied URL.
 */
package com.lanmezo.universal.media.offline;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * Offline media requests API.
 */

public interface OfflineMediaApi {
    /**
     * Both headers are fixed here, so only the Authorization value changes per call.
     */
    @Headers({
            "Accept: application/vnd.api+json",
            "Content-Type: application/vnd.api+json; charset=UTF-8"
    })
    @POST("v3/offlineMediaSessions")
    Call<ResponseBody> createSession(@Header("Authorization") String authorization, @Body SessionRequest requestBody);

    @Multipart
    @POST
    Call<ResponseBody> uploadMedia(@Url String url, @Header("Authorization") String authorization, @Part MultipartBody.Part metadata, @Part MultipartBody.Part file);
}
