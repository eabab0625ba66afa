/*
 * Declares the OCR upload: a multipart POST to v2/ocr with a JSON:API Accept header, a BearerAuth
 * value in X-Authorization-Hash, and a metadata part plus a file part, with the response typed as
 * Void.
 */
package com.lanmezo.universal.ocr;

import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.Timeouts;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import java.util.concurrent.TimeUnit;

interface OcrApi {
    @Timeouts(read = 20, write = 20, unit = TimeUnit.SECONDS)
    @Headers("Accept: application/vnd.api+json")
    @Multipart
    @POST("v2/ocr")
    Call<Void> uploadOcr(@Header("X-Authorization-Hash") BearerAuth authorization, @Part MultipartBody.Part metadata, @Part MultipartBody.Part file);
}
