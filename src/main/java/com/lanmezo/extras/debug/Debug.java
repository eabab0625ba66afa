package com.lanmezo.extras.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.util.CachedValue;
import com.lanmezo.universal.util.PreferenceSetting;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * The debug settings of the developer options. Like UniversalSettings, setting a value acts on
 * it at once, and each setting is reloaded when the instance is built, so what was switched on
 * is on again from the app's start (DebugProvider builds it). It also listens on the bus: pushes
 * are shown while fcmMessages is on, and the media stats of a call are kept when it ends while
 * mediaStats is on.
 */
public final class Debug {

    private static final Logger log = Logger.getLogger("DEBUG");

    private static final String SHARED_PREFERENCES_NAME = "universal_debug_settings";
    private static final String KEY_LOGCAT_RECORDER = "logcat_recorder";
    private static final String KEY_PERMANENT_NOTIFICATION = "permanent_notification";
    private static final String KEY_MEDIA_STATS = "media_stats";
    private static final String KEY_FCM_MESSAGES = "fcm_messages";
    private static final String KEY_STRICT_MODE = "strict_mode";
    private static final String KEY_UNCAUGHT_EXCEPTION_HANDLER = "uncaught_exception_handler";

    @SuppressLint("StaticFieldLeak")
    private static volatile Debug instance;

    private final Context appContext;
    private final PreferenceSetting logcatRecorder;
    private final PreferenceSetting permanentNotification;
    private final PreferenceSetting mediaStats;
    private final PreferenceSetting fcmMessages;
    private final PreferenceSetting strictMode;
    private final PreferenceSetting uncaughtExceptionHandler;

    private Debug(Context context) {
        appContext = context.getApplicationContext();
        final SharedPreferences prefs = appContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        logcatRecorder = new PreferenceSetting(prefs, KEY_LOGCAT_RECORDER, false) {
            @Override
            public void set(Boolean value) {
                super.set(value);
                if (Boolean.TRUE.equals(value)) {
                    LogcatRecorder.startRecording();
                } else {
                    LogcatRecorder.stopRecording();
                }
            }
        }.reload();

        permanentNotification = new PreferenceSetting(prefs, KEY_PERMANENT_NOTIFICATION, false) {
            @Override
            public void set(Boolean value) {
                super.set(value);
                if (Boolean.TRUE.equals(value)) {
                    PermanentNotificationService.startPermanent(appContext);
                } else {
                    PermanentNotificationService.stopPermanent(appContext);
                }
            }
        }.reload();

        mediaStats = new PreferenceSetting(prefs, KEY_MEDIA_STATS, false);
        fcmMessages = new PreferenceSetting(prefs, KEY_FCM_MESSAGES, false);

        strictMode = new PreferenceSetting(prefs, KEY_STRICT_MODE, false) {
            @Override
            public void set(Boolean value) {
                super.set(value);
                // The thread policy applies to the calling thread, the main thread here.
                if (Boolean.TRUE.equals(value)) {
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
                } else {
                    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
                    StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
                }
            }
        }.reload();

        uncaughtExceptionHandler = new PreferenceSetting(prefs, KEY_UNCAUGHT_EXCEPTION_HANDLER, false) {
            @Override
            public void set(Boolean value) {
                super.set(value);
                if (Boolean.TRUE.equals(value)) {
                    CrashHandler.getInstance(appContext).install();
                } else {
                    CrashHandler.getInstance(appContext).uninstall();
                }
            }
        }.reload();

        Rtcc.instance().bus().register(this);
    }

    /**
     * The first caller's application context is kept, later contexts are ignored.
     */
    public static Debug instance(Context context) {
        if (instance == null) {
            synchronized (Debug.class) {
                if (instance == null) {
                    instance = new Debug(context);
                }
            }
        }
        return instance;
    }

    static Logger logger() {
        return log;
    }

    /**
     * The android.util.Log priorities 2 to 6 by name, for example 2 gives "VERBOSE". Other values
     * give their number, and null stays null.
     */
    static String logLevelToString(Integer level) {
        if (level == null) return null;
        switch (level) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            default:
                return String.valueOf(level);
        }
    }

    /**
     * The inverse of logLevelToString. Throws NumberFormatException for a text that is neither a
     * level name nor a number.
     */
    static int stringToLogLevel(String value) {
        switch (value) {
            case "VERBOSE":
                return Log.VERBOSE;
            case "DEBUG":
                return Log.DEBUG;
            case "INFO":
                return Log.INFO;
            case "WARN":
                return Log.WARN;
            case "ERROR":
                return Log.ERROR;
            default:
                return Integer.parseInt(value);
        }
    }

    public CachedValue<Boolean> logcatRecorder() {
        return logcatRecorder;
    }

    public CachedValue<Boolean> permanentNotification() {
        return permanentNotification;
    }

    public CachedValue<Boolean> mediaStats() {
        return mediaStats;
    }

    public CachedValue<Boolean> fcmMessages() {
        return fcmMessages;
    }

    public CachedValue<Boolean> strictMode() {
        return strictMode;
    }

    public CachedValue<Boolean> uncaughtExceptionHandler() {
        return uncaughtExceptionHandler;
    }

    @Subscribe
    public void onRemoteMessage(RemoteMessage message) {
        if (Boolean.TRUE.equals(fcmMessages.get())) {
            FcmMessageActivity.showNotification(appContext, message);
        }
    }

    /**
     * The engine's stats are dumped once the call has ended, so the report has them afterwards.
     */
    @Subscribe
    public void onCallStatus(StatusEvent event) {
        if (event.getStatus() == Call.CallStatus.ENDED && Boolean.TRUE.equals(mediaStats.get())) {
            MediaStatsDumper.dumpMediaStats(appContext);
        }
    }
}
