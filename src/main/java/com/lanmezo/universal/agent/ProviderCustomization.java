/*
 * Maps an included provider-customizations resource as a name/value pair; AgentData collects every
 * instance found in included.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class ProviderCustomization implements JsonApi.Resource {
    static class ProviderCustomizationAttributes {
        @Json(name = "name") String name;
        @Json(name = "value") String value;
    }

    @Json(name = "id") String id;
    @Json(name = "type") private String type;
    @Json(name = "attributes") private ProviderCustomizationAttributes attributes;

    /**
     * Both getters read attributes directly, so they require that the payload carried an
     * attributes object.
     */
    public String getName() {
        return attributes.name;
    }

    public String getValue() {
        return attributes.value;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return "provider-customizations";
    }
}
