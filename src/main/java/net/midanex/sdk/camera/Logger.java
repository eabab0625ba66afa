/*
 * Writes tagged Android log output, filtered by a level that all registered loggers share. Each
 * logger is created once per key and kept in a static registry. It starts at the current global
 * level and caches whether debug, info, warn and error pass, so a log call only tests a boolean.
 * Changing the global level resets every registered logger, and a logger whose level really
 * changes notifies its listeners.
 */
package net.midanex.sdk.camera;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

public class Logger {
    /**
     * Keyed by tag for string lookups and by "_" plus the category name for category lookups;
     * guarded by synchronizing on the map itself.
     */
    private static final Map<String, Logger> registry;
    /**
     * Level handed to loggers created later; volatile so a constructor on another thread reads the
     * latest value.
     */
    private static volatile int globalLevel;
    private int level;
    private ArrayList<LevelListener> listeners;
    private final String tag;
    private final Locale locale;
    private boolean debugEnabled;
    private boolean infoEnabled;
    private boolean warnEnabled;
    private boolean errorEnabled;

    static {
        registry = new HashMap<>();
        globalLevel = Log.WARN;
    }

    private Logger(String tag) {
        // The level must be assigned before the flag lines, since isEnabled reads it; at WARN,
        // debug and info start false while warn and error start true.
        this.level = globalLevel;
        this.debugEnabled = this.isEnabled(Log.DEBUG);
        this.infoEnabled = this.isEnabled(Log.INFO);
        this.warnEnabled = this.isEnabled(Log.WARN);
        this.errorEnabled = this.isEnabled(Log.ERROR);
        this.locale = Locale.US;
        this.tag = tag;
        this.isEnabled(Log.VERBOSE); // verbose state is not cached
    }

    public static void setWarnLevel() {
        setGlobalLevel(Log.WARN);
    }

    public static void setDebugLevel() {
        setGlobalLevel(Log.DEBUG);
    }

    public static void setErrorLevel() {
        setGlobalLevel(Log.ERROR);
    }

    public static Logger getLogger(String tag) {
        return getOrCreateLogger(tag, tag);
    }

    /**
     * Lookup and creation happen under the registry lock, so two threads asking for the same key
     * get the same instance.
     */
    private static Logger getOrCreateLogger(String cacheKey, String tag) {
        Map<String, Logger> map = registry;
        synchronized (map) {
            Logger logger = (Logger)map.get(cacheKey);
            if (logger != null) {
                return logger;
            } else {
                logger = new Logger(tag);
                map.put(cacheKey, logger);
                return logger;
            }
        }
    }

    public static Logger getLogger(Logger.Category category) {
        String name = category.name();
        // The prefix keeps category loggers apart from string-tag loggers: CAMERA is stored under
        // "_CAMERA" with tag "CAMERA", while getLogger("CAMERA") yields a separate instance under
        // "CAMERA".
        String cacheKey = "_" + name;
        return getOrCreateLogger(cacheKey, name);
    }

    public static void setInfoLevel() {
        setGlobalLevel(Log.INFO);
    }

    /**
     * Android priorities rise from VERBOSE to ERROR, so a priority passes when it is at or above
     * this logger's level; at DEBUG, VERBOSE fails and every higher priority passes.
     */
    private boolean isEnabled(int level) {
        return this.level <= level;
    }

    public static void setGlobalLevel(int level) {
        android.util.Log.i("Logger", "Setting global Logger level to " + level);
        globalLevel = level;
        synchronized (registry) {
            for (Map.Entry<String, Logger> entry : registry.entrySet()) {
                // Every registered logger is reset, so a level set earlier on one logger through
                // setLevel is overwritten here.
                entry.getValue().setLevel(level);
            }
        }
    }

    public static void setVerboseLevel() {
        setGlobalLevel(Log.VERBOSE);
    }

    public void addListener(Logger.LevelListener levelListener) {
        // The list is created on first use; a listener added twice is called twice per change.
        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }

        this.listeners.add(levelListener);
    }

    public void debug(String msg) {
        if (this.debugEnabled) {
            android.util.Log.d(this.tag, msg);
        }

    }

    public void debugFormat(String msg, Object... args) {
        if (this.debugEnabled) {
            try {
                android.util.Log.d(this.tag, String.format(this.locale, msg, args));
            } catch (IllegalFormatException e) {
                // A pattern that doesn't match its arguments is logged at error level with the raw
                // pattern, the arguments and the exception instead of being thrown to the caller.
                android.util.Log.e(this.tag, msg + " -> " + Arrays.toString(args), e);
            }
        }

    }

    public boolean isDebugEnabled() {
        return this.debugEnabled;
    }

    public void error(String msg) {
        if (this.errorEnabled) {
            android.util.Log.e(this.tag, msg);
        }

    }

    public void errorWithCause(String msg, Throwable t) {
        if (this.errorEnabled) {
            android.util.Log.e(this.tag, msg, t);
        }

    }

    public void errorFormat(String msg, Object... args) {
        if (this.errorEnabled) {
            try {
                android.util.Log.e(this.tag, String.format(this.locale, msg, args));
            } catch (IllegalFormatException e) {
                android.util.Log.e(this.tag, msg + " -> " + Arrays.toString(args), e);
            }
        }

    }

    public void logThrowable(Throwable t) {
        if (this.errorEnabled) {
            android.util.Log.e(this.tag, AppInfo.stackTraceOf(t));
        }

    }

    public int getLevel() {
        return this.level;
    }

    public void info(String msg) {
        if (this.infoEnabled) {
            android.util.Log.i(this.tag, msg);
        }

    }

    public void infoFormat(String msg, Object... args) {
        if (this.infoEnabled) {
            try {
                android.util.Log.i(this.tag, String.format(this.locale, msg, args));
            } catch (IllegalFormatException e) {
                android.util.Log.e(this.tag, msg + " -> " + Arrays.toString(args), e);
            }
        }

    }

    public boolean isInfoEnabled() {
        return this.infoEnabled;
    }

    public void setLevel(int level) {
        // An unchanged level returns early, so listeners hear only of real changes.
        if (this.level == level) {
            return;
        }
        this.level = level;
        this.isEnabled(Log.VERBOSE); // verbose state is not cached
        this.debugEnabled = this.isEnabled(Log.DEBUG);
        this.infoEnabled = this.isEnabled(Log.INFO);
        this.warnEnabled = this.isEnabled(Log.WARN);
        this.errorEnabled = this.isEnabled(Log.ERROR);
        if (this.listeners != null) {
            for (Logger.LevelListener listener : this.listeners) {
                // Listeners run on the calling thread after the flags are updated, so a listener
                // that queries isDebugEnabled sees the new state.
                listener.onLevelChanged(this, level);
            }
        }

    }

    public void verboseFormat(String msg, Object... args) {
        // Verbose reads the current level on each call instead of a cached flag.
        if (this.isEnabled(Log.VERBOSE)) {
            try {
                android.util.Log.v(this.tag, String.format(this.locale, msg, args));
            } catch (IllegalFormatException e) {
                // Unlike the other format methods, a formatting failure here is reported at
                // verbose priority.
                android.util.Log.v(this.tag, msg + " -> " + Arrays.toString(args), e);
            }
        }

    }

    public void warn(String msg) {
        if (this.warnEnabled) {
            android.util.Log.w(this.tag, msg);
        }

    }

    public void warnFormat(String msg, Object... args) {
        if (this.warnEnabled) {
            try {
                android.util.Log.w(this.tag, String.format(this.locale, msg, args));
            } catch (IllegalFormatException e) {
                android.util.Log.e(this.tag, msg + " -> " + Arrays.toString(args), e);
            }
        }

    }

    public boolean isWarnEnabled() {
        return this.warnEnabled;
    }

    public interface LevelListener {
        void onLevelChanged(Logger logger, int level);
    }

    /**
     * Each value's name() becomes the tag of its logger.
     */
    public static enum Category {
        ENGINE,
        EVENT_BUS,
        DATA_CHANNEL,
        CALL,
        ROSTER,
        PRESENCE,
        PARTICIPANT,
        MEETING_POINT,
        VIDEO_CONSUMER,
        VIDEO_PRODUCER,
        SCREENSHARE_CONSUMER,
        SCREENSHARE_PRODUCER,
        CAMERA,
        NATIVE,
        CACHE,
        VIDEO,
        SCREEN_SHARE,
        SINK,
        RECORDING,
        CONFERENCE,
        AUDIO,
        FRAME_FETCHER,
        USER,
        ACD,
        TEST;

    }
}
