/*
 * Declares the Retrofit endpoints for one proposition: a multipart POST that uploads a signature
 * file and a PATCH that sends a caller-built body to change its state. Both put the token
 * reference in the X-Authorization header and return a call with no response body.
 */
package com.lanmezo.universal.internal.proposition;

import com.lanmezo.universal.api.TokenReference;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

interface PropositionApi {

    @Multipart
    @POST("v1.7/external/propositions/{id}/signature")
    Call<Void> uploadSignature(
            @Header("X-Authorization") TokenReference token,
            @Path("id") String id,
            @Part MultipartBody.Part file
    );

    @PATCH("v1.7/external/propositions/{id}")
    Call<Void> updateState(
            @Header("X-Authorization") TokenReference token,
            @Path("id") String id,
            @Body RequestBody body
    );
}
