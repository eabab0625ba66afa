/*
 * Retrofit service that POSTs a JSON:API document wrapping a PictureUpload to v2/upload-pictures.
 * Authorization goes in the X-Authorization-Hash header, and the server answers with a document of
 * the same shape.
 */
package com.lanmezo.universal.ar;

import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.JsonApi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Upload pictures to the back-end.
 */
public
interface UploadPicturesService {
	
	@Headers({
			"Accept: application/vnd.api+json",
			"Content-Type: application/vnd.api+json; charset=UTF-8",
	})
	@POST("v2/upload-pictures")
	Call<JsonApi.Document<PictureUpload>> uploadPictures(
			@Header("X-Authorization-Hash") final BearerAuth bearer,
			@Body final JsonApi.Document<PictureUpload> document);
}
