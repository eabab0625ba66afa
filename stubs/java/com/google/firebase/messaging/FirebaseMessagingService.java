/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of firebase-messaging,
 * which is not served. A message reaches the app as on Android: an intent with the
 * com.google.firebase.MESSAGING_EVENT action started on the subclass the manifest declares for
 * that action; its extras become a RemoteMessage passed to onMessageReceived. An intent with
 * the com.google.firebase.messaging.NEW_TOKEN action and a "token" extra (sent by
 * FirebaseInstanceId when it makes a token) calls onNewToken. Each intent is handled on the main
 * thread, then the service stops itself once no later start is pending.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final String EXTRA_TOKEN = "token";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra(EXTRA_TOKEN));
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
