/*
 * Maps an included languages resource, whose attributes.code AgentData uses in the ACD usecase
 * hash. getType returns the type field, which starts as languages but takes the payload's value.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Language implements JsonApi.Resource {
    @Json(name = "id") String id;
    @Json(name = "type") String type = "languages";

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public String getId() {
        return id;
    }

    static class LanguageAttributes {
        @Json(name = "code") String code;
        @Json(name = "number") int number;
    }

    @Json(name = "attributes") LanguageAttributes attributes;
}
