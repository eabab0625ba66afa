package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

/**
 * The JSON representation of a text message sent by push notifications.
 */
public class Ping {

    @Json(name = "text")
    private String text;

    @Json(name = "title")
    private String title;

    public String getText() {
        return text;
    }

    public String getTitle() {
        // A missing title falls back to a fixed label, but text has no fallback.
        return title == null ? "🔥 Firebase Cloud Messaging" : this.title;
    }
}
