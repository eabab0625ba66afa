/*
 * Routes every uncaught exception in the process through one shared handler that logs the
 * throwable, reports the crash while installed, then passes it to the default handler that was in
 * place at install time. install saves that previous handler before taking Thread's default slot,
 * and uncaughtException reads it later, so install must run first for chaining to happen.
 */
package com.lanmezo.extras.debug;

import android.annotation.SuppressLint;
import android.content.Context;

class CrashHandler implements Thread.UncaughtExceptionHandler {

    @SuppressLint("StaticFieldLeak")
    private static volatile CrashHandler instance;
    private final Context appContext;
    private boolean enabled;
    private Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler(Context context) {
        this.appContext = context;
    }

    /**
     * Only the context from the first call is kept; later calls return the same object and ignore
     * theirs.
     */
    static CrashHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler(context);
                }
            }
        }
        return instance;
    }

    void install() {
        if (enabled) return;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        enabled = true;
    }

    void uninstall() {
        if (!enabled) return;
        // Restores the slot only if this handler still holds it; otherwise previousHandler stays
        // set and chaining continues.
        if (this == Thread.getDefaultUncaughtExceptionHandler()) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            this.previousHandler = null;
        }
        enabled = false;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Debug.logger().logThrowable(e);
        if (enabled) {
            Reporter.notifyCrash(appContext, t, e);
        }
        final Thread.UncaughtExceptionHandler previousHandler = this.previousHandler;
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
}
