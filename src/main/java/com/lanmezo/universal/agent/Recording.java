package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.m.CallContext;
import com.squareup.moshi.Json;

/**
 * Recording resource ("recordings") of a host call. create builds the body that opens one; start
 * and complete build the patches sent for an existing one.
 */
public class Recording {

    static class Attributes {
        @Json(name = "call-id") String callId;
        /**
         * Boxed, so a patch carries only the flag it sets.
         */
        @Json(name = "started") Boolean started;
        @Json(name = "completed") Boolean completed;
    }

    static class Relationships {
        @Json(name = "case-report") JsonApi.Document<JsonApi.Linkage> caseReport;
        @Json(name = "usecase") JsonApi.Document<JsonApi.Linkage> usecase;
    }

    @Json(name = "id") String id;
    @Json(name = "type") final String type = "recordings";
    @Json(name = "attributes") Attributes attributes;
    @Json(name = "relationships") Relationships relationships;

    private Recording(String id, Attributes attributes) {
        this.id = id;
        this.attributes = attributes;
    }

    /**
     * The call id is the room of the call; the case report and usecase become linkages, null when
     * empty.
     */
    static Recording create(CallContext context, String callId, String caseReportId, String usecaseId) {
        final Attributes attributes = new Attributes();
        attributes.callId = callId;
        final Recording recording = new Recording(null, attributes);
        recording.relationships = new Relationships();
        recording.relationships.caseReport = JsonApi.wrap(JsonApi.Linkage.create(caseReportId, "case-reports"));
        recording.relationships.usecase = JsonApi.wrap(JsonApi.Linkage.create(usecaseId, "usecases"));
        return recording;
    }

    static Recording start(Recording recording) {
        final Attributes attributes = new Attributes();
        attributes.started = true;
        return new Recording(recording.getId(), attributes);
    }

    static Recording complete(Recording recording) {
        final Attributes attributes = new Attributes();
        attributes.completed = true;
        return new Recording(recording.getId(), attributes);
    }

    public String getId() {
        return id;
    }

    public boolean isStarted() {
        return attributes != null && Boolean.TRUE.equals(attributes.started);
    }
}
