/*
 * Sends one picture upload request and reports how it ended through an UploadListener. upload2
 * picks the auth: an agent with a token sends a token header to the agent's environment; otherwise
 * a hash header built from metadata.reference goes to the environment named in the metadata. A 2xx
 * status reaches onSuccess, any other status or a transport failure reaches onRetry, and a missing
 * reference reaches onError with nothing sent. UploadTask is the listener used for
 * UploaderService: it deletes the file pair after success or error, and on retry it either resends
 * the request itself or hands the pair back to the service.
 */
package com.lanmezo.universal.media;

import android.os.Handler;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.Environment;

import java.lang.ref.WeakReference;
import java.util.Random;

import net.midanex.sdk.camera.Logger;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UploadHelper {

    private static final Logger LOG = Logger.getLogger("UploaderClient");

    /**
     * Fetched on every upload so the API points at the environment chosen for that upload.
     */
    private static UploadApi uploadApi(Environment environment) {
        return ApiProvider.create(UploadApi.class, environment);
    }

    /**
     * Connects upload outcomes to UploaderService. On success or error the file pair is deleted.
     * On retry it is kept for the next attempt.
     */
    static class UploadTask implements UploadListener {

        UploadTask(
                UploaderService service,
                MediaFilePair listener,
                Metadata metadata,
                UploadRequest2 request
        ) {
            // Held weakly so a pending upload does not keep a destroyed service alive; each
            // callback checks for null and then skips only the report to the service.
            this.serviceRef = new WeakReference<>(service);
            this.listener = listener;
            this.metadata = metadata;
            this.request = request;
        }

        private final WeakReference<UploaderService> serviceRef;
        private final MediaFilePair listener;
        private final Metadata metadata;
        /**
         * Not final and may be null; a null request makes onRetry defer to the service instead of
         * resending.
         */
        private UploadRequest2 request;

        private void scheduleRetry(final UploadTask task) {
            // The no-argument Handler binds to the Looper of the thread that calls onRetry, so
            // that thread must have one, and the resend runs on it.
            Handler handler = new Handler();
            Random rand = new Random();
            // Retry after a random delay of up to 10 seconds
            final int interval = 1 + rand.nextInt(10000);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Resends the stored request with this same task as listener, so its outcome
                    // comes back here; nothing counts attempts, so a failing upload keeps
                    // repeating.
                    UploadHelper.upload2(request, metadata, task);
                }
            }, interval);
        }


        @Override
        public void onSuccess() {
            // The files are deleted before the service is told, so an uploaded pair is never listed
            // as pending again.
            listener.delete();

            UploaderService service = serviceRef.get();
            if (service != null) {
                service.onTaskSucceeded(listener, metadata);
            }
        }

        @Override
        public void onError() {
            Universal.getLog().error("Error to upload: " + listener);

            listener.delete();

            UploaderService service = serviceRef.get();
            if (service != null) {
                service.onTaskFailure(listener, metadata);
            }
        }

        @Override
        public void onRetry() {
            Universal.getLog().error("Failed to upload: " + listener);

            // Without a stored request the task cannot resend, so the service reschedules the
            // pair; the files are kept here, unlike in onSuccess and onError.
            if (request == null) {
                UploaderService service = serviceRef.get();
                if (service != null) {
                    service.onTaskRescheduled(listener, metadata);
                }
            } else {
                scheduleRetry(this);
            }
        }
    }

    static void upload2(final UploadRequest2 request, final Metadata metadata, final UploadListener listener) {
        LOG.debug("upload()");

        if (ApiProvider.getConfig().getLevel() == HttpLoggingInterceptor.Level.BODY) {
            Universal.getLog().info(String.valueOf(request));
        }

        // Checked before the auth choice, so a null reference ends in onError even when an agent
        // token exists.
        if (metadata.reference == null) {
            listener.onError();
            return;
        }

        Agent agent = Universal.getAgentManager().getAgent();

        if (agent != null && agent.getToken() != null) {

            // The token gets a "Bearer " prefix here, while the hash branch passes the reference
            // through BearerAuth.of.
            uploadApi(agent.getEnv())
                    .uploadPictureWithToken("Bearer " + agent.getToken(), request)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if (response.isSuccessful()) {
                                LOG.debug("onResponse()");
                                listener.onSuccess();
                            } else {
                                LOG.error("onResponse() " + response.code() + " " + response.message());
                                // A response that fails response.isSuccessful() and a transport
                                // failure (onFailure) are both treated as retryable.
                                listener.onRetry();
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable throwable) {
                            LOG.errorWithCause("onFailure()", throwable);
                            listener.onRetry();
                        }
                    });
        } else {
            uploadApi(Environment.with(metadata.getEnvironment()))
                    .uploadPictureWithHash(BearerAuth.of(metadata.reference), request)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            if (response.isSuccessful()) {
                                LOG.debug("onResponse()");
                                listener.onSuccess();
                            } else {
                                LOG.error("onResponse() " + response.code() + " " + response.message());
                                listener.onRetry();
                            }
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable throwable) {
                            LOG.errorWithCause("onFailure()", throwable);
                            listener.onRetry();
                        }
                    });
        }
    }


    /**
     * Each upload2 call ends in exactly one of these: onError at once for a missing reference, or
     * one of onSuccess and onRetry from the enqueued call's callback.
     */
    interface UploadListener {

        void onSuccess();

        void onError();

        void onRetry();
    }
}
