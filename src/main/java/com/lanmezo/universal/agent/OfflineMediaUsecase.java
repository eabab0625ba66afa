/*
 * Maps an included offline-media-usecases resource whose settings describe two optional inputs, a
 * reference and an object id, each with visible and mandatory flags, a label and a placeholder.
 * AgentData selects instances by comparing the package-private id with linked ids.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class OfflineMediaUsecase implements JsonApi.Resource {
    static class OfflineMediaUsecaseAttributes {
        @Json(name = "name") String name;
        /**
         * Boxed Booleans stay null when the payload omits a flag, so absent differs from false.
         */
        @Json(name = "reference-visible") Boolean isReferenceVisible;
        @Json(name = "reference-mandatory") Boolean isReferenceMandatory;
        @Json(name = "reference-label") String referenceLabel;
        @Json(name = "reference-placeholder") String referencePlaceholder;
        @Json(name = "object-id-visible") Boolean isObjectIdVisible;
        @Json(name = "object-id-mandatory") Boolean isObjectIdMandatory;
        @Json(name = "object-id-label") String objectIdLabel;
        @Json(name = "object-id-placeholder") String objectIdPlaceholder;
    }

    @Json(name = "id") String id;
    @Json(name = "type") private String type;
    @Json(name = "attributes") private OfflineMediaUsecaseAttributes attributes;

    @Override
    public String getType() {
        return "offline-media-usecases";
    }

    @Override
    public String getId() {
        return id;
    }
}
