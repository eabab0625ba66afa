package com.lanmezo.universal.fcm;

/**
 * An event posted when the stored FCM token changes.
 */
public class FcmTokenUpdateEvent {

    private final String token;

    /**
     * Package-private constructor; FcmDispatcher posts this only when the stored token actually
     * changes.
     */
    FcmTokenUpdateEvent(String token) {
        this.token = token;
    }

    /**
     * @return The new token, null when it was cleared.
     */
    public String getToken() {
        return token;
    }
}
