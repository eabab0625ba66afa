package com.lanmezo.universal.quality;

import com.lanmezo.universal.api.ApiKeyAuth;

import h.y.h_2;
import h.y.m;

/**
 * Sends a ServiceQualityRequest along with an ApiKeyAuth and returns a ServiceQualityResponse.
 */
public interface QualityApi {
    @m("v1.7/serviceQualities")
    h.b<QualityOfService.ServiceQualityResponse> fetchServiceQuality(
            @h_2("X-Authorization") ApiKeyAuth apiKeyAuth,
            @h.y.a QualityOfService.ServiceQualityRequest serviceQuality);
}
