/*
 * Models a JSON API document. Document holds the primary data and an array of included resources,
 * Resource gives each resource a type and an id, and Linkage refers to a resource by id and type.
 * Linkage.matches compares a reference with a resource by both fields, so a reference can be
 * resolved against the included array. The Json names on the fields set the keys that Moshi reads
 * and writes.
 */
package com.lanmezo.universal.api;

import android.text.TextUtils;

import com.squareup.moshi.Json;

/**
 * Json APIs follow specific expectations of wrapping data objects in
 * relationship documents. This class provides all the structure and boilerplate necessary
 * for data object extraction.
 */
public final class JsonApi {

    public static class Linkage {

        @Json(name = "id")
        private final String id;

        @Json(name = "type")
        private final String type;

        Linkage(final String id, final String type) {
            this.id = id;
            this.type = type;
        }

        /**
         * Returns null instead of a Linkage when the id or the type is null or empty, so every
         * Linkage built here has both.
         */
        public static Linkage create(final String id, final String type) {
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(type)) {
                return null;
            }
            return new Linkage(id, type);
        }

        public String getId() {
            return id;
        }

        /**
         * Calls equals on the argument, so the argument must not be null. A null stored type just
         * gives false.
         */
        public boolean hasType(final String type) {
            return type.equals(this.type);
        }

        public boolean matches(final Resource resource) {
            // TextUtils.equals counts two nulls as equal, so a Linkage with a missing id or type
            // matches a resource that lacks the same field.
            return TextUtils.equals(resource.getId(), this.id) &&
                    TextUtils.equals(resource.getType(), this.type);
        }

        @Override
        public String toString() {
            return "Linkage{" +
                    "id='" + id + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }

    }

    public interface Resource {

        /**
         * A placeholder resource whose type is "unknown" and whose id is empty.
         */
        Resource UNKNOWN = new Resource() {
            @Override
            public String getType() {
                return "unknown";
            }

            @Override
            public String getId() {
                return "";
            }
        };

        String getType();

        String getId();
    }

    /**
     * The Document is built with data only, so getIncluded returns null for it.
     */
    public static <T> Document<T> wrap(final T data) {
        return new Document<>(data);
    }

    public static class Document<T> {

        @Json(name = "data")
        private T data;

        @Json(name = "included")
        private Resource[] included;

        private Document(final T data) {
            this.data = data;
        }

        /**
         * Gives null both for a null document and for a document without data.
         */
        public static <T> T dataOrNull(Document<T> document) {
            return document != null ? document.getData() : null;
        }

        public Resource[] getIncluded() {
            return this.included;
        }

        public T getData() {
            return data;
        }

    }

}
