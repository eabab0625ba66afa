/*
 * Maps a pincode resource from JSON:API, with delivery details in attributes and links to its
 * usecase and case report in relationships. The Code constructor reads all of these and copes with
 * missing attributes or relationships.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

/**
 * Pincode resource of the agent's identity. Its id is the code itself; AgentManager turns it into
 * a Code.
 */
public class Pincode implements JsonApi.Resource {

    static class PincodeAttributes {
        @Json(name = "media") String media;
        @Json(name = "recipient") String recipient;
        @Json(name = "reference") String reference;
        @Json(name = "url") String url;
        @Json(name = "mpi") String mpi;
    }

    static class PincodeRelationships {
        /**
         * Each linkage sits in its own document, which Code unwraps with
         * JsonApi.Document.dataOrNull before it keeps only the id.
         */
        @Json(name = "usecase") JsonApi.Document<JsonApi.Linkage> usecase;
        @Json(name = "case-report") JsonApi.Document<JsonApi.Linkage> caseReport;
    }

    @Json(name = "id") String id;
    @Json(name = "type") String type = "pincodes";
    @Json(name = "attributes") PincodeAttributes attributes;
    @Json(name = "relationships") PincodeRelationships relationships;

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getId() {
        return id;
    }
}
