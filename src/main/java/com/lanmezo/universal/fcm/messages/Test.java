package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

/**
 * The JSON representation of a test message sent by push notifications.
 */
public class Test {

    /**
     * The JSON key here is "content", not "text" as in Ping.
     */
    @Json(name = "content")
    private String text;

    @Json(name = "title")
    private String title;

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }
}
