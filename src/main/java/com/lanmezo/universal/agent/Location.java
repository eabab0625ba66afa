/*
 * Maps an included locations resource; AgentData appends its id, not its name, to the ACD usecase
 * hash. getType returns the deserialized type field.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Location implements JsonApi.Resource {
    @Json(name = "id") String id;
    @Json(name = "type") String type = "locations";

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public String getId() {
        return id;
    }

    static class LocationAttributes {
        @Json(name = "name") String name;
    }

    @Json(name = "attributes") LocationAttributes attributes;
}
