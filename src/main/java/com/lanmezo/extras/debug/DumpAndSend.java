package com.lanmezo.extras.debug;

import android.content.Context;

/**
 * Builds a report and posts the notification that sends it. It reads files and the engine, so it
 * runs off the main thread.
 */
class DumpAndSend implements Runnable {

    private final Context context;

    DumpAndSend(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Reporter.notifyDump(context);
    }
}
