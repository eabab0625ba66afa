/*
 * Request body for registering a device authorization token, serialized by Moshi in JSON:API
 * shape. It has a fixed "type", an "id" that starts as null, and an "attributes" object. The
 * Builder gathers the token values. Attributes then adds the device model and OS level, which are
 * read from Build when build() runs.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.os.Build;

import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;

import com.squareup.moshi.Json;

public class AuthorizationToken {
    @Json(name = "type")
    final String type = "authorization-tokens";
    @Json(name = "id")
    String id = null;
    @Json(name = "attributes")
    final Attributes attributes;

    public String getId() {
        return id;
    }

    private AuthorizationToken(Builder builder) {
        // Builder values are copied once here, so changing the Builder after build() does not
        // alter this token.
        this.attributes = new Attributes(builder.temporaryToken, builder.fcmToken, builder.googleAppId);
    }

    static class Attributes {
        @Json(name = "device")
        final String model = String.valueOf(Build.MODEL);
        @Json(name = "os-version")
        final String os = String.valueOf(Build.VERSION.SDK_INT);
        @Json(name = "temporary-token")
        final String temporaryToken;
        @Json(name = "fcm-token")
        final String fcmToken;
        @Json(name = "reference")
        final String googleAppId;

        Attributes(final String temporaryToken, final String fcmToken, final String googleAppId) {
            this.temporaryToken = temporaryToken;
            this.fcmToken = fcmToken;
            this.googleAppId = googleAppId;
        }
    }

    public static class Builder {
        private String temporaryToken;
        private String googleAppId;
        private String fcmToken;

        /**
         * The app id comes from the app's string resources and the FCM token from the shared FCM
         * manager at construction. temporaryToken stays null until setTemporaryToken is called.
         */
        public Builder(Context context) {
            this.googleAppId = context.getString(ResourceIds.google_app_id);
            this.fcmToken = Universal.getFcmManager().getToken();
        }

        public AuthorizationToken build() {
            return new AuthorizationToken(this);
        }

        /**
         * Replaces the FCM token read in the constructor; setting null sends a null "fcm-token".
         */
        public Builder setFcmToken(String fcmToken) {
            this.fcmToken = fcmToken;
            return this;
        }

        public Builder setTemporaryToken(String temporaryToken) {
            this.temporaryToken = temporaryToken;
            return this;
        }
    }
}
