package com.lanmezo.universal.fcm.messages;

import e.b.a.g_2;

/**
 * The JSON representation of a text message sent by push notifications.
 */
public class Ping {

    @g_2(name = "text")
    private String text;

    @g_2(name = "title")
    private String title;

    public String getText() {
        return text;
    }

    public String getTitle() {
        // A missing title falls back to a fixed label, but text has no fallback.
        return title == null ? "🔥 Firebase Cloud Messaging" : this.title;
    }
}
