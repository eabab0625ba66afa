/*
 * Maps an included live-ocr-models resource, which AgentData collects without consulting
 * relationships. getName returns null instead of throwing when the payload had no attributes
 * object, and getType returns a constant independent of the deserialized field.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class LiveOcrModel implements JsonApi.Resource {
    static class LiveOcrModelAttributes {
        @Json(name = "name") String name;
    }

    @Json(name = "id") private String id;
    @Json(name = "type") private final String type = "live-ocr-models";
    @Json(name = "attributes") private LiveOcrModelAttributes attributes;

    @Override
    public String getType() {
        return "live-ocr-models";
    }

    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return attributes != null ? attributes.name : null;
    }
}
