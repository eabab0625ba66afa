/*
 * Maps an included products resource. When it is the identity's guest product, AgentData adds the
 * id from relationships.usecase to the kept usecases and starts that ACD usecase's hash from
 * attributes.hashValue.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Product implements JsonApi.Resource {

    public static class ProductRelationships {
        @Json(name = "usecase") public JsonApi.Document<JsonApi.Linkage> usecase;
    }

    @Json(name = "id") String id;
    @Json(name = "type") String type = "products";

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public String getId() {
        return id;
    }

    static class ProductAttributes {
        @Json(name = "number") int number;
        @Json(name = "name") String name;
        @Json(name = "hash-value") String hashValue;
    }

    @Json(name = "attributes") ProductAttributes attributes;
    @Json(name = "relationships") ProductRelationships relationships;
}
