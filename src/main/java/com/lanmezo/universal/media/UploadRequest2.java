/*
 * Builds the JSON:API body for posting one picture: a data object with a fixed type, attributes
 * copied from a Metadata plus the given content, and relationships linking a usecase and an
 * upload-picture group by id. The constructor does all conversion up front, so the object is
 * complete once built, and the @Json names give the keys Moshi writes. toString feeds the request
 * log in UploadHelper.
 */
package com.lanmezo.universal.media;

import com.lanmezo.universal.api.JsonApi.Document;
import com.lanmezo.universal.api.JsonApi.Linkage;
import com.squareup.moshi.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.lanmezo.universal.api.JsonApi.Linkage.create;
import static com.lanmezo.universal.api.JsonApi.wrap;

public class UploadRequest2 {
    @Json(name = "data")
    final UploadData data;

    public UploadRequest2(Metadata metadata, String content) {
        data = new UploadData(metadata, content);
    }

    @Override
    public String toString() {
        return "Request{" +
                "data=" + data +
                '}';
    }

    public static class UploadData {

        public UploadData(Metadata metadata, String content) {
            this.attributes = new UploadAttributes(metadata, content);
            this.relationships = new UploadRelationships(metadata);
        }

        @Json(name = "type")
        private final String type = "upload-pictures";
        @Json(name = "attributes")
        private final UploadAttributes attributes;
        @Json(name = "relationships")
        private final UploadRelationships relationships;

        static class UploadRelationships {

            UploadRelationships(Metadata metadata) {
                // Concatenating with "" turns each id into the string a linkage holds; a usecase
                // id of 42 becomes "42" with type usecases.
                usecase = wrap(create(metadata.getUsecaseId() + "", "usecases"));
                group = wrap(create(metadata.cloudGroup + "", "upload-picture-groups"));
            }

            @Json(name = "usecase")
            final Document<Linkage> usecase;
            @Json(name = "group")
            final Document<Linkage> group;

            @Override
            public String toString() {
                return "{" +
                        "group:" + group +
                        "usecase:" + usecase +
                        '}';
            }
        }

        static class UploadAttributes {

            UploadAttributes(Metadata metadata, String content) {
                // Date(long) reads metadata.timestamp as milliseconds since the epoch.
                final Date date = new Date(metadata.timestamp);
                this.content = content;
                this.origin = originToString(metadata.origin);
                this.caseReportId = metadata.caseReportId;
                this.reference = metadata.reference;
                this.number = metadata.number;
                this.lat = metadata.lat;
                this.lng = metadata.lng;
                // Written in the device's default time zone, with no offset in the text, since the
                // pattern has no zone field.
                this.timestamp = timestampFormat.format(date);
            }

            @Json(name = "content")
            final String content;
            @Json(name = "origin")
            final String origin;
            @Json(name = "case-id")
            final String caseReportId;
            @Json(name = "reference")
            final String reference;
            @Json(name = "number")
            final int number;
            @Json(name = "latitude")
            final Double lat;
            @Json(name = "longitude")
            final Double lng;
            @Json(name = "timestamp")
            final String timestamp;

            /**
             * Locale.US keeps the digits ASCII whatever the device locale; the one instance is
             * shared by every UploadAttributes.
             */
            private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            /**
             * Maps each origin to its lowercase wire name, e.g. PHOTO to "photo"; null is read as
             * UNKNOWN, which, like any unlisted constant, falls to the default and yields an empty
             * string.
             */
            static String originToString(Metadata.Origin origin) {
                if (origin == null) {
                    origin = Metadata.Origin.UNKNOWN;
                }

                switch (origin) {
                    case CAMERA:
                        return "camera";
                    case PHOTO:
                        return "photo";
                    case VIDEO:
                        return "video";
                    case PICTURE:
                        return "picture";
                    case URL:
                        return "url";
                    case UHD:
                        return "uhd";
                    default:
                        return "";
                }
            }

            @Override
            public String toString() {
                // Leaves content out, so logging a request does not print the picture content.
                return "Data{" +
                        ", origin='" + origin + '\'' +
                        ", caseReportId='" + caseReportId + '\'' +
                        ", reference='" + reference + '\'' +
                        ", number='" + number + '\'' +
                        ", lat=" + lat +
                        ", lng=" + lng +
                        ", timestamp='" + timestamp + '\'' +
                        '}';
            }
        }
    }
}
