/*
 * Retrofit description of the service-quality endpoint: it posts a wrapped QualityOfService report
 * with an API key header and gets back a response holding a url.
 */
package com.lanmezo.universal.quality;

import com.lanmezo.universal.api.ApiKeyAuth;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface QualityApi {
    @POST("v1.7/serviceQualities")
    Call<QualityOfService.ServiceQualityResponse> fetchServiceQuality(
            @Header("X-Authorization") ApiKeyAuth apiKeyAuth,
            @Body QualityOfService.ServiceQualityRequest serviceQuality);
}
