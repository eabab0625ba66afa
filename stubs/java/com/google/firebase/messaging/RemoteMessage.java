/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage of firebase-messaging, which is not
 * served. It is read from the extras of the delivering intent: the keys "google.message_id",
 * "google.sent_time" (milliseconds), "google.ttl" (seconds), "from", "google.to" and
 * "message_type" give the header fields, every other extra is an entry of the data payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps its own copy of the delivering intent's extras: the header getters read fixed keys,
 * getData builds and then keeps a read-only map of the remaining non-null extras as strings, and
 * parceling writes the whole bundle.
 */
public final class RemoteMessage implements Parcelable {

    private static final String KEY_MESSAGE_ID = "google.message_id";
    private static final String KEY_SENT_TIME = "google.sent_time";
    private static final String KEY_TTL = "google.ttl";
    private static final String KEY_FROM = "from";
    private static final String KEY_TO = "google.to";
    private static final String KEY_MESSAGE_TYPE = "message_type";

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel source) {
            return new RemoteMessage(source.readBundle(RemoteMessage.class.getClassLoader()));
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? new Bundle(bundle) : new Bundle();
    }

    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value != null && !isHeader(key)) {
                    map.put(key, String.valueOf(value));
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    public String getMessageId() {
        return string(KEY_MESSAGE_ID);
    }

    public String getMessageType() {
        return string(KEY_MESSAGE_TYPE);
    }

    public String getFrom() {
        return string(KEY_FROM);
    }

    public String getTo() {
        return string(KEY_TO);
    }

    public long getSentTime() {
        return number(KEY_SENT_TIME);
    }

    public int getTtl() {
        return (int) number(KEY_TTL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    /**
     * Only these keys count as header here, unlike the library, which also leaves keys starting
     * with "gcm." and the "collapse_key" key out of the data.
     */
    private static boolean isHeader(String key) {
        return key.startsWith("google.") || key.equals(KEY_FROM) || key.equals(KEY_MESSAGE_TYPE);
    }

    private String string(String key) {
        Object value = bundle.get(key);
        return value != null ? String.valueOf(value) : null;
    }

    /** Header numbers arrive as numbers or as decimal strings; absent or unreadable gives 0. */
    private long number(String key) {
        Object value = bundle.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
