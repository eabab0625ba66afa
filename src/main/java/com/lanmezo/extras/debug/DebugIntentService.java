package com.lanmezo.extras.debug;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Runs DumpAndSend on its worker thread, for the Report action of the permanent notification.
 */
public class DebugIntentService extends IntentService {

    public DebugIntentService() {
        super("DebugIntentService");
    }

    /**
     * Request code 0 and no flags, so every call describes the same pending intent.
     */
    static PendingIntent getDumpAndSendPendingIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, DebugIntentService.class), 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new DumpAndSend(this).run();
    }
}
