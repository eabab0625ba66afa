package com.lanmezo.universal.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.m.CallContext;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import net.midanex.sdk.VideoModule;

/**
 *   this class is used to crop and upload an OCR image to the backend
 */
public class OcrUploader {

    public interface OcrCallback {
        /**
         * notifies that the upload request got a successful response
         */
        void onSuccess();

        /**
         * notifies that the upload request got an unsuccessful response
         */
        void onFailure();

        /**
         * notifies that there was an error while uploading
         */
        void onError();
    }

    private static OcrApi createApi(Environment environment) {
        return ApiProvider.create(OcrApi.class, environment);
    }

    /**
     * crops and compresses the image and enqueues its upload to the backend.
     * returns null when the usecase has no OCR collimator ratio or safe area.
     * @param imageJPG to upload
     * @param cameraSource selection
     * @param perspective value sent as the "agent" attribute
     */
    public static Call<?> uploadForOcr(CallContext callContext, byte[] imageJPG, VideoModule.CameraSource cameraSource, int perspective, final OcrCallback callback) {

        Bitmap image = BitmapFactory.decodeByteArray(imageJPG, 0, imageJPG.length);
        final Usecase usecase = callContext.usecase;
        Float collimatorRatio = usecase.getOcrCollimatorRatio();
        Float collimatorMargin = usecase.getOcrSafeArea();

        // Returning here means no upload is made and no callback method is called.
        if (collimatorRatio == null || collimatorMargin == null) return null;

        // The safe area is halved because padding is inset on each side, e.g. a safe area of 0.2
        // removes 0.1 of the width and height from every side.
        image = ImageCropper.cropToAspect(cameraSource, image, collimatorRatio, collimatorMargin / 2);

        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, compressed); // quality

        // One UUID is used as the metadata "picture" attribute, the file part's name and its .jpg
        // filename, so all three refer to the same picture.
        String pictureUUID = UUID.randomUUID().toString();
        // Built by concatenation without escaping; this works because perspective is an int and a
        // UUID string holds only hex digits and hyphens.
        String metaData = "{\"attributes\":{\"agent\":\"" + perspective +"\",\"picture\":\"" + pictureUUID +"\"},\"type\":\"ocr\"}";

        MultipartBody.Part body = MultipartBody.Part.createFormData("data", null, RequestBody.create(MediaType.get("application/json"), metaData));
        final RequestBody image_body = RequestBody.create(MediaType.get("image/jpeg"), compressed.toByteArray());
        MultipartBody.Part file = MultipartBody.Part.createFormData(pictureUUID, pictureUUID + ".jpg", image_body);
        Call<Void> uploadCall = OcrUploader.createApi(callContext.getEnvironment()).uploadOcr(BearerAuth.of(callContext.params.getToken()), body, file);
        // Each call ends in exactly one callback: onResponse() picks onSuccess or onFailure from
        // response.isSuccessful(), and onFailure() always calls onError.
        uploadCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    callback.onFailure();
                } else {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                callback.onError();
            }
        });
        // Never null here; null is only returned by the check above.
        return uploadCall;
    }
}
