/*
 * Sends a quality report for the app's saved default environment and hands back the url from the
 * reply. submitQuality picks the API key and the API instance for the same environment and queues
 * the call asynchronously. The listener then gets exactly one onResult or onError.
 */
package com.lanmezo.universal.quality;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.ApiKeyAuth;
import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.Environment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QualityReporter {
    /**
     * Builds the Retrofit interface through ApiProvider for the given environment.
     */
    public static QualityApi createApi(Environment env) {
        return ApiProvider.create(QualityApi.class, env);
    }

    public static void submitQuality(QualityOfService qos, ResultListener resultListener) {
        Environment env = Universal.getSettings().defaultEnvironment().get();

        ApiKeyAuth apiKeyAuth;
        // An unset environment uses the production key
        switch (env != null ? env : Environment.PROD) {
            case PROD:
                apiKeyAuth = ApiKeyAuth.of("YOUR_PROD_API_KEY");
                break;
            case PPR:
                apiKeyAuth = ApiKeyAuth.of("YOUR_PPR_API_KEY");
                break;
            case QUALIF:
                apiKeyAuth = ApiKeyAuth.of("YOUR_QUALIF_API_KEY");
                break;
            // Any other environment fails at once, before a request is made, with onError called
            // on the calling thread.
            default:
                resultListener.onError();
                return;
        }

        // Uses the same null fallback as the key choice, so the key and the server always match.
        QualityApi api = createApi(env != null ? env : Environment.PROD);
        Call<QualityOfService.ServiceQualityResponse> call =
                api.fetchServiceQuality(apiKeyAuth, new QualityOfService.ServiceQualityRequest(qos));
        call.enqueue(new Callback<QualityOfService.ServiceQualityResponse>() {
            @Override
            public void onResponse(Call<QualityOfService.ServiceQualityResponse> call, Response<QualityOfService.ServiceQualityResponse> response) {
                // Non-2xx HTTP codes count as errors; a success with an empty body gives
                // onResult(null).
                if (!response.isSuccessful()) {
                    resultListener.onError();
                } else {
                    QualityOfService.ServiceQualityResponse qualityResponse = response.body();
                    String url = qualityResponse != null ? qualityResponse.getUrl() : null;
                    resultListener.onResult(url);
                }
            }

            @Override
            public void onFailure(Call<QualityOfService.ServiceQualityResponse> call, Throwable t) {
                // Network and response-parsing failures land here and are logged before the
                // listener is told.
                Universal.getLog().logThrowable(t);
                resultListener.onError();
            }
        });
    }

    public interface ResultListener {
        void onResult(String url);
        void onError();
    }
}
