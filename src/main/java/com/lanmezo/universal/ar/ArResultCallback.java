/*
 * Receives the outcome of ArBridgeLoader.uploadPicture. Failure carries no call result. Success
 * carries the call result and the PictureUpload returned by the server. Their protected
 * constructors let code in this package, such as the loader, create them.
 */
package com.lanmezo.universal.ar;

import androidx.annotation.NonNull;

import com.lanmezo.universal.api.ApiCall;
import com.lanmezo.universal.api.JsonApi;

/**
 * Status of the upload operation for a picture taken.
 */
public
interface ArResultCallback {
	void onSuccess(final Success success);
	
	void onFailure(final Failure failure);
	
	class Failure extends ApiCall<JsonApi.Document<PictureUpload>> {
		
		protected Failure() {
		}
	}
	
	class Success extends ApiCall<JsonApi.Document<PictureUpload>> {
		
		@NonNull
		final PictureUpload picture;
		
		protected Success(@NonNull final ApiCall.CallResult<JsonApi.Document<PictureUpload>> result,
		                  @NonNull final PictureUpload picture) {
			super(result);
			this.picture = picture;
		}
		
		@NonNull
		public PictureUpload getPicture() {
			return picture;
		}
	}
}
