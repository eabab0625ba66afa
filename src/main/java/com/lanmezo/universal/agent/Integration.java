/*
 * Maps an included integrations resource by id and name. getType returns the constant rather than
 * the field, so it holds even if the payload lacked a type.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Integration implements JsonApi.Resource {
    @Json(name = "id") private String id;
    @Json(name = "type") private final String type = "integrations";
    @Json(name = "attributes") private IntegrationAttributes attributes;

    @Override
    public String getType() {
        return "integrations";
    }

    @Override
    public String getId() {
        return id;
    }

    static class IntegrationAttributes {
        @Json(name = "name") String name;
    }
}
