package com.lanmezo.universal.fcm.messages;

import e.b.a.g_2;

/**
 * The JSON representation of a code-related event sent by push notifications.
 */
public class Code$Created {

    /**
     * Parsed from the FCM data entry keyed "pincode-created".
     */
    @g_2(name = "id")
    private String id;

    public String getId() {
        return id;
    }
}
