package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

/**
 * The JSON representation of a code-related event sent by push notifications.
 */
public class Code$Created {

    /**
     * Parsed from the FCM data entry keyed "pincode-created".
     */
    @Json(name = "id")
    private String id;

    public String getId() {
        return id;
    }
}
