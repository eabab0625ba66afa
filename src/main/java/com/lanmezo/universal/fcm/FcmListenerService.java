/*
 * Receives Firebase message and new-token callbacks, lets the base service run first, then
 * forwards each one to the dispatcher from Universal.getFcmManager().
 */
package com.lanmezo.universal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.Universal;

/**
 * Receives FCM messages and token refreshes and forwards them to the {@link FcmDispatcher}.
 */
public class FcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Universal.getFcmManager().handleMessage(remoteMessage);
    }

    @Override
    public void onNewToken(String tokenId) {
        super.onNewToken(tokenId);
        // The dispatcher stores the token and posts an update event only when it changed.
        Universal.getFcmManager().handleTokenRefresh(tokenId);
    }
}
