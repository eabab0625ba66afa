package com.lanmezo.universal.fcm;

/**
 * An event posted when the stored FCM token changes.
 */
public class FcmTokenUpdateEvent {

    /**
     * Package-private constructor; FcmDispatcher posts this only when the stored token actually
     * changes.
     */
    FcmTokenUpdateEvent(String token) {
    }
}
