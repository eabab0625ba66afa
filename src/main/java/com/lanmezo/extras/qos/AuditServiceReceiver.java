/*
 * Receives the stop action from the audit notification and stops AuditService.
 */
package com.lanmezo.extras.qos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AuditServiceReceiver extends BroadcastReceiver {

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call,
     * updated in place.
     */
    public static PendingIntent createStopIntent(Context context) {
        Intent intent = new Intent(context, AuditServiceReceiver.class);
        intent.setAction(ACTION_STOP);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action becomes empty because a switch on a null String throws
        // NullPointerException.
        if (action == null)
            action = "";
        switch (action) {
            case ACTION_STOP:
                AuditService.stop(context);
                break;
        }
    }

    private static final String ACTION_STOP      = "STOP";

}
