/*
 * Requests a cloud group for a batch of metadata and reports the outcome through an
 * UploadCallback. upload picks its credentials by a fixed rule. When the agent manager holds an
 * agent with a token, it calls the agent's environment with that token as a bearer header.
 * Otherwise both the environment and the bearer value come from the metadata itself. On either
 * path, a successful response with a body becomes onGroupCreated with the metadata's local group
 * and the returned id, and anything else becomes onFailure.
 */
package com.lanmezo.universal.media;

import android.os.Handler;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.BearerAuth;
import com.lanmezo.universal.api.Environment;
import com.squareup.moshi.Json;

import net.midanex.sdk.camera.Logger;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Random;

class UploadClient {
    private static final Logger LOG = Logger.getLogger("UploaderClient");

    abstract static class UploadCallback {
        private final Metadata metadata;
        private final UploadRequest request;

        UploadCallback(Metadata metadata, UploadRequest request) {
            this.metadata = metadata;
            this.request = request;
        }

        /**
         * Retries after a random delay of 1 to 5000 ms (nextInt(5000) gives 0 to 4999, plus 1),
         * reusing the stored metadata and request with the given callback. The Handler binds to
         * the calling thread's Looper, so the caller's thread must have one.
         */
        protected void scheduleRetry(final UploadCallback callback) {
            int ms = new Random().nextInt(5000) + 1;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UploadClient.upload(metadata,request, callback);
                }
            }, ms);
        }

        public abstract void onFailure();

        abstract void onGroupCreated(String localGroup,String cloudGroup);
    }

    static void upload(final Metadata metadata, final UploadRequest request, final UploadCallback callback) {

        // At BODY logging level, the whole request is written out through its toString.
        if (ApiProvider.getConfig().getLevel() == HttpLoggingInterceptor.Level.BODY) {
            Universal.getLog().info(String.valueOf(request));
        }


            // Each link of the chain is null-checked, so a missing manager, agent or token falls
            // through to the metadata-based path.
            if (Universal.getAgentManager()!=null && Universal.getAgentManager().getAgent()!=null && Universal.getAgentManager().getAgent().getToken()!=null) {
                //an agent token is available
                final UploadApi api = createApi(Universal.getAgentManager().getAgent().getEnv());
                api.createGroupWithToken("Bearer " + Universal.getAgentManager().getAgent().getToken(),request).
                        enqueue(new Callback<UploadResponse>() {
                            @Override
                            public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                                // On Android, Retrofit delivers these callbacks on the main
                                // thread, so the callback methods, including any scheduleRetry,
                                // run there.
                                if (response.isSuccessful() && response.body() != null) {
                                    callback.onGroupCreated(metadata.getLocalGroup(), response.body().data.id);
                                } else {
                                    callback.onFailure();
                                }
                            }

                            @Override
                            public void onFailure(Call<UploadResponse> call, Throwable t) {
                                LOG.errorWithCause("onFailure()", t);
                                callback.onFailure();
                            }
                        });
            } else {

        Environment environment = Environment.with(metadata.getEnvironment());
        final UploadApi api = createApi(environment);

        api.createGroupWithHash(BearerAuth.of(metadata.getReference()), request).
            enqueue(new Callback<UploadResponse>() {
                @Override
                public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        callback.onGroupCreated(metadata.getLocalGroup(), response.body().data.id);
                    } else {
                        callback.onFailure();
                    }
                }

                @Override
                public void onFailure(Call<UploadResponse> call, Throwable t) {
                    LOG.errorWithCause("onFailure()", t);
                    callback.onFailure();
                }
            });
            }


    }

    private static UploadApi createApi(Environment environment) {
        return ApiProvider.create(UploadApi.class, environment);
    }

    /**
     * Moshi maps a JSON object with a data object holding an id onto these fields; only the id is
     * read.
     */
    static class UploadResponse {

        static class Data {
            @Json(name="id")
            public String id;
        }

        @Json(name="data")
        Data data;

    }
}
