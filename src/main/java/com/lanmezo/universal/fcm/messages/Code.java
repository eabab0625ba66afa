package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

/**
 * The JSON representations of the code-related events sent by push notifications.
 */
public final class Code {

    /**
     * The JSON representation of a code-related event sent by push notifications.
     */
    public static class Created {

        /**
         * Parsed from the FCM data entry keyed "pincode-created".
         */
        @Json(name = "id")
        private String id;

        public String getId() {
            return id;
        }
    }

    /**
     * The JSON representation of a code-related event sent by push notifications.
     */
    public static class Destroyed {

        /**
         * Parsed from the FCM data entry keyed "pincode-destroyed".
         */
        @Json(name = "id")
        private String id;

        public String getId() {
            return id;
        }
    }

    /**
     * The JSON representation of a code-related event sent by push notifications.
     */
    public static class Resent {

        /**
         * Parsed from the FCM data entry keyed "pincode-resent".
         */
        @Json(name = "id")
        private String id;

        public String getId() {
            return id;
        }
    }
}
