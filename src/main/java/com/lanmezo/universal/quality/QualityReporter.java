package com.lanmezo.universal.quality;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.ApiKeyAuth;
import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.Environment;

import h.d_2;
import h.r;

/**
 * Submits a quality report and passes the returned URL, or an error, to the listener.
 */
public class QualityReporter {
    public static QualityApi createApi(Environment env) {
        return ApiProvider.create(QualityApi.class, env);
    }

    public static void submitQuality(QualityOfService qos, ResultListener resultListener) {
        // The stored preference value must be an Environment, or this cast throws.
        Environment env = (Environment) Universal.getSettings().defaultEnvironment().getValue();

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
            // Any other environment gets onError and sends nothing.
            default:
                resultListener.onError();
                return;
        }

        QualityApi api = createApi(env);
        h.b<QualityOfService.ServiceQualityResponse> call =
                api.fetchServiceQuality(apiKeyAuth, new QualityOfService.ServiceQualityRequest(qos));
        // Each outcome makes exactly one listener call: onResult or onError.
        call.n0(new d_2<QualityOfService.ServiceQualityResponse>() {
            @Override
            public void a(h.b<QualityOfService.ServiceQualityResponse> call, r<QualityOfService.ServiceQualityResponse> response) {
                if (!response.d()) {
                    resultListener.onError();
                } else {
                    QualityOfService.ServiceQualityResponse qualityResponse = response.a();
                    // A successful response with no body gives onResult(null), not onError.
                    String url = qualityResponse != null ? qualityResponse.getUrl() : null;
                    resultListener.onResult(url);
                }
            }

            @Override
            public void b(h.b<QualityOfService.ServiceQualityResponse> call, Throwable t) {
                // The failure is logged before the listener is told.
                Universal.getLog().i(t);
                resultListener.onError();
            }
        });
    }

    public interface ResultListener {
        void onResult(String url);
        void onError();
    }
}
