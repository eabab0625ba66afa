package com.lanmezo.universal.fcm.messages;

import e.b.a.g_2;

/**
 * The JSON representation of a test message sent by push notifications.
 */
public class Test {

    /**
     * The JSON key here is "content", not "text" as in Ping.
     */
    @g_2(name = "content")
    private String text;

    @g_2(name = "title")
    private String title;

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }
}
