/*
 * Wraps the proposition endpoints in three asynchronous operations: accept, cancel and upload of a
 * drawn signature. Each one builds an API for the call context's environment and takes the token
 * from the context's params. It then enqueues the request and returns the call at once, so the
 * caller can keep it and cancel it later. Results come back through a callback interface for each
 * operation, with success, dismiss and error outcomes, fired from Retrofit's enqueue callbacks.
 */
package com.lanmezo.universal.internal.proposition;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.TokenReference;
import com.lanmezo.universal.m.CallContext;

import net.midanex.sdk.camera.Logger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;

class PropositionClient {

    private static final Logger LOG = Logger.getLogger("PropositionClient");

    /**
     * Each of accept, cancel and sign calls this again for the context's current environment, so a
     * change of environment between requests is picked up.
     */
    public static PropositionApi createApi(final Environment environment) {
        return ApiProvider.create(PropositionApi.class, environment);
    }

    /**
     * How accept reports its results: onSuccess for a 2xx response, onDismiss for any other status
     * code, onError for a transport failure delivered to onFailure.
     */
    interface AcceptCallback {
        void onSuccess();

        void onDismiss();

        void onError();
    }

    interface CancelCallback {
        void onSuccess();

        void onError();

        void onDismiss();
    }

    interface SignCallback {
        void onSuccess();

        void onDismiss();

        void onError();
    }

    static Call<?> accept(final CallContext session,
                          final String propositionId,
                          final AcceptCallback callback) {
        LOG.debug("accept()");

        final Environment environment = session.getEnvironment();
        // PATCHes the fixed accepted-state JSON. The request runs in the background after enqueue.
        final Call<Void> call = createApi(environment).updateState(
                TokenReference.of(session.params.getToken()), propositionId, acceptBody());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LOG.errorWithCause("accept.onFailure()", t);
                callback.onError();
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // isSuccessful means a 2xx code. Any other status, for example 409, is logged with
                // its code and message and reported as a dismissal rather than an error.
                if (!response.isSuccessful()) {
                    LOG.error("accept.onResponse() " + response.code() + " " + response.message());
                    callback.onDismiss();
                    return;
                }

                LOG.debug("accept.onResponse()");
                callback.onSuccess();
            }
        });
        return call;
    }

    static Call<?> cancel(final CallContext session,
                          final String propositionId,
                          final CancelCallback callback) {
        LOG.debug("cancel()");

        final Environment environment = session.getEnvironment();
        // Sends the canceled-state body through the same PATCH endpoint that accept uses. Only the
        // JSON differs.
        final Call<Void> call = createApi(environment).updateState(
                TokenReference.of(session.params.getToken()), propositionId, cancelBody());
        call.enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LOG.errorWithCause("cancel.onFailure()", t);
                callback.onError();
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    LOG.error("cancel.onResponse() " + response.code() + " " + response.message());
                    callback.onSuccess();
                    return;
                }

                LOG.debug("cancel.onResponse()");
                callback.onDismiss();
            }
        });
        return call;
    }

    static Call<?> sign(final CallContext session,
                        final String propositionId,
                        final Bitmap bmp,
                        final SignCallback callback) {
        LOG.debug("sign()");

        // Times only the PNG encoding, which runs synchronously on the calling thread before the
        // upload is queued.
        long t0 = SystemClock.elapsedRealtime();

        final Environment environment = session.getEnvironment();
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality argument of 100. The whole
        // encoded image is held in memory as one byte array.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        final RequestBody body = RequestBody.create(MediaType.get("image/png"), os.toByteArray());

        long t1 = SystemClock.elapsedRealtime();
        LOG.debug("toByteArray in " + (t1 - t0) + "ms");

        // The signature goes out as the multipart form field "signature" with the file name
        // signature.png. From here on the request uses only the copied bytes in body, not the
        // bitmap.
        final Call<Void> call = createApi(environment).uploadSignature(
                TokenReference.of(session.params.getToken()), propositionId, MultipartBody.Part.createFormData("signature", "signature.png", body));
        call.enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                LOG.errorWithCause("sign.onFailure()", t);
                callback.onSuccess();
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    LOG.error("sign.onResponse() " + response.code() + " " + response.message());
                    callback.onError();
                    return;
                }

                LOG.debug("sign.onResponse()");
                callback.onDismiss();
            }
        });
        return call;
    }

    /**
     * A new body is built on each call. The accept and cancel bodies differ only in the state
     * value written under the proposition object.
     */
    private static RequestBody acceptBody() {
        return RequestBody.create(MediaType.get("application/json"), "{\"proposition\":{\"state\":\"accepted\"}}");
    }

    private static RequestBody cancelBody() {
        return RequestBody.create(MediaType.get("application/json"), "{\"proposition\":{\"state\":\"canceled\"}}");
    }
}
