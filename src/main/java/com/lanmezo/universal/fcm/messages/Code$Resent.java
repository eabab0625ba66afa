package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

/**
 * The JSON representation of a code-related event sent by push notifications.
 */
public class Code$Resent {

    /**
     * Parsed from the FCM data entry keyed "pincode-resent".
     */
    @Json(name = "id")
    private String id;

    public String getId() {
        return id;
    }
}
