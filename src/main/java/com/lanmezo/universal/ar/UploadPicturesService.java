package com.lanmezo.universal.ar;

import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.JsonApi;

import h.y.h_2;
import h.y.i;
import h.y.m;

/**
 * Upload pictures to the back-end.
 */
public
interface UploadPicturesService {
	
	/**
	 * Both sides use the JSON:API document wrapper. The bearer goes in X-Authorization-Hash.
	 */
	@i({
			"Accept: application/vnd.api+json",
			"Content-Type: application/vnd.api+json; charset=UTF-8",
	})
	@m("v2/upload-pictures")
	h.b<JsonApi.Document<PictureUpload>> uploadPictures(
			@h_2("X-Authorization-Hash") final BearerAuth bearer,
			@h.y.a final JsonApi.Document<PictureUpload> document);
}
