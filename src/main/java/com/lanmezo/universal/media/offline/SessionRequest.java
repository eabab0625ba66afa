/*
 * Builds the JSON:API body used to create an offline media session. The constructor nests one data
 * object with a fixed type, attributes holding the file count, reference and object id, and a
 * relationship linking the usecase id as an offlineMediaUsecases resource. The Moshi annotations
 * set each serialized key, and the toString methods render the nested values as text.
 */
package com.lanmezo.universal.media.offline;

import com.lanmezo.universal.api.JsonApi;

import com.squareup.moshi.Json;

public class SessionRequest {
    @Json(name = "data")
    final SessionData data;

    public SessionRequest(final int filesCount, String usecaseId, String reference, String objectId) {
        this.data = new SessionData(filesCount, usecaseId, reference, objectId);
    }

    @Override
    public String toString() {
        return "Request{" +
                "data:" + data +
                '}';
    }

    public static class SessionData {
        @Json(name = "type")
        private final String type;
        
        @Json(name = "attributes")
        private final Attributes attributes;

        @Json(name = "relationships")
        private final Relationships relationships;

        public SessionData(final int filesCount, String usecaseId, String reference, String objectId) {
            // The type is constant, so every session body carries it whatever the constructor
            // arguments.
            this.type = "offlineMediaSessions";
            this.attributes = new Attributes(filesCount, reference, objectId);
            this.relationships = new Relationships(usecaseId);
        }

        @Override
        public String toString() {
            return "{" +
                    "attributes:" + attributes +
                    "relationships:" + relationships +
                    '}';
        }

        static class Relationships {
            @Json(name = "usecase")
            final JsonApi.Document<JsonApi.Linkage> usecase;

            Relationships(String usecaseId) {
                // The linkage is wrapped in a JsonApi.Document, which is the type this
                // relationship field is declared with.
                this.usecase = JsonApi.wrap(
                        JsonApi.Linkage.create(usecaseId, "offlineMediaUsecases")
                );
            }

            @Override
            public String toString() {
                return "{" +
                        "usecase:" + usecase +
                        '}';
            }
        }
        
        static class Attributes {
            @Json(name = "reference")
            final String reference;
            
            /**
             * The JSON key is objId, not the Java field name.
             */
            @Json(name = "objId")
            final String objectId;

            @Json(name = "filesCount")
            final int filesCount;
            
            /**
             * filesCount comes first here but not in the field order, and SessionData passes
             * values by position, so callers must keep this argument order.
             */
            Attributes(final int filesCount, final String reference, final String objectId) {
                this.reference = reference;
                this.objectId = objectId;
                this.filesCount = filesCount;
            }

            @Override
            public String toString() {
                return "{" +
                        "filesCount:" + filesCount +
                        "objId:" + objectId +
                        "reference:" + reference +
                        '}';

            }
        }
    }

}
