/*
 * Models the identity resource in both directions: IdentityBuilder assembles an outgoing Identity
 * from device and push data, while Moshi fills the same class, relationships included, from server
 * responses. A built Identity sets only the OS version, the FCM token and the app id, which is
 * serialized as reference; every other attribute stays null.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.os.Build;

import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

import java.util.Date;

/**
 * Agent identity as per resource definition.
 */
public class Identity {
    public static class IdentityBuilder {
        private String fcmToken;
        private String googleAppId;

        /**
         * Reads the app id string resource once at construction, so the Context is needed only
         * here.
         */
        public IdentityBuilder(Context sdkContext) {
            googleAppId = sdkContext.getString(ResourceIds.google_app_id);
        }

        public Identity build() {
            return new Identity(this);
        }

        public IdentityBuilder withFcmToken(String fcmToken) {
            this.fcmToken = fcmToken;
            return this;
        }
    }

    static class IdentityAttributes {
        @Json(name = "reference") String googleAppId;
        @Json(name = "fcm-token") String fcmToken;
        @Json(name = "login") String login;
        @Json(name = "displayname") String displayName;
        @Json(name = "language") String language;
        @Json(name = "type") String type;
        @Json(name = "phone-number") String phoneNumber;
        @Json(name = "email-address") String email;

        @Json(name = "connected-at") Date connectedAt;
        @Json(name = "registered-at") Date registeredAt;

        /**
         * Boxed Booleans keep absent JSON values as null, distinct from false.
         */
        @Json(name = "require-consent") Boolean requireConsent;
        @Json(name = "recording") Boolean recording;
        @Json(name = "test") Boolean isTest;

        @Json(name = "accept-consent") String acceptConsent;
        @Json(name = "os-version") String osVersion;
        @Json(name = "device") String device;
        @Json(name = "live-ocr-teacher") Boolean ocrTeacher;
    }

    /**
     * Each relationship wraps its linkage in a Document so AgentData can unwrap it with
     * dataOrNull; to-many links use a Linkage array.
     */
    static class IdentityRelationships {
        /**
         * Included relationships.
         */
        @Json(name = "usecases") JsonApi.Document<JsonApi.Linkage[]> usecases;
        @Json(name = "guest-product") JsonApi.Document<JsonApi.Linkage> guestProduct;
        @Json(name = "guest-language") JsonApi.Document<JsonApi.Linkage> guestLanguage;
        @Json(name = "guest-location") JsonApi.Document<JsonApi.Linkage> guestLocation;
        @Json(name = "consent") JsonApi.Document<JsonApi.Linkage> consent;
        @Json(name = "pincode") JsonApi.Document<JsonApi.Linkage> pincode;
        @Json(name = "provider-customizations") JsonApi.Document<JsonApi.Linkage[]> providerCustomizations;
        @Json(name = "offline-media-usecases") JsonApi.Document<JsonApi.Linkage[]> offlineMediaUsecases;
    }

    @Json(name = "id") String id;
    /**
     * Defaults to identities so a built Identity serializes with its JSON:API type.
     */
    @Json(name = "type") String type = "identities";
    @Json(name = "relationships") IdentityRelationships relationships;
    @Json(name = "attributes") IdentityAttributes attributes;

    private Identity(IdentityBuilder builder) {
        attributes = new IdentityAttributes();
        // The OS version sent is the numeric SDK level, for example 33, not a release name.
        attributes.osVersion = String.valueOf(Build.VERSION.SDK_INT);
        attributes.fcmToken = builder.fcmToken;
        attributes.googleAppId = builder.googleAppId;
    }

    /**
     * Gives deserialization a way to create instances without a builder or Context.
     */
    private Identity() {
    }
}
