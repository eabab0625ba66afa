/*
 * Keeps the SDK's persisted settings in one private SharedPreferences file, each setting wrapped
 * in a MutableSetting. The logger verbosity and API interceptor settings override set to push
 * their values into the Logger and ApiProvider. The constructor calls reload on both, so the
 * stored values take effect as soon as the object is built. Callers reach the settings through
 * accessors typed as CachedValue, yet set still dispatches to these overrides.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;

import com.lanmezo.universal.api.ApiProvider;
import com.lanmezo.universal.api.Environment;

import net.midanex.sdk.camera.Logger;

import okhttp3.logging.HttpLoggingInterceptor.Level;

@Keep
public class UniversalSettings {

    private static final String SHARED_PREFERENCES_NAME = "universal_settings";
    private static final String KEY_DEFAULT_ENV = "default_environment";
    private static final String KEY_SECURE_SCREEN = "secure_screen";
    private static final String KEY_LOGGER_VERBOSITY = "logger_verbosity";
    private static final String KEY_API_INTERCEPTOR = "api_interceptor";
    private static final String KEY_ON_SCREEN_DISPLAY = "on_screen_display";
    private static final String KEY_NETWORK_TRAFFIC = "network_traffic";
    private static final String KEY_API_BASE_URL = "api_base_url";

    private final StringSetting apiBaseUrl;
    private final PreferenceSetting apiInterceptor;
    private final EnumSetting<Environment> defaultEnvironment;
    private final IntegerSetting loggerVerbosity;
    private final PreferenceSetting networkTraffic;
    private final PreferenceSetting onScreenDisplay;
    private final PreferenceSetting secureScreen;

    public UniversalSettings(Context context) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // On set, null is replaced by PROD, so storing null never removes the key; PROD is also
        // the default when nothing valid is stored.
        defaultEnvironment = new EnumSetting<Environment>(prefs, KEY_DEFAULT_ENV, Environment.class, Environment.PROD) {
            @Override
            public void set(Environment value) {
                super.set(value != null ? value : Environment.PROD);
            }
        };

        secureScreen = new PreferenceSetting(prefs, KEY_SECURE_SCREEN, false);
        // The default is null, so with no stored value reload passes null to set, which removes
        // the key and returns before touching the Logger, leaving its level unchanged.
        loggerVerbosity = new IntegerSetting(prefs, KEY_LOGGER_VERBOSITY, null) {
            @Override
            public void set(Integer value) {
                super.set(value);
                if (value == null) return;
                // Values are the android.util.Log priorities, so 3 (Log.DEBUG) selects debug
                // level; any other number falls back to warn.
                switch (value) {
                    case Log.VERBOSE: {
                        Logger.setVerboseLevel();
                        break;
                    }
                    case Log.DEBUG: {
                        Logger.setDebugLevel();
                        break;
                    }
                    case Log.INFO: {
                        Logger.setInfoLevel();
                        break;
                    }
                    case Log.WARN: {
                        Logger.setWarnLevel();
                        break;
                    }
                    case Log.ERROR: {
                        Logger.setErrorLevel();
                        break;
                    }
                    default: {
                        Logger.setWarnLevel();
                        break;
                    }
                }
            }
        }.reload();

        // On reload, a stored true sets HTTP logging to BODY, while false or an absent key sets
        // NONE. reload also writes false when nothing was stored, and ApiProvider.getConfig is
        // called here during construction.
        apiInterceptor = new PreferenceSetting(prefs, KEY_API_INTERCEPTOR, false) {
            @Override
            public void set(Boolean value) {
                super.set(value);
                final Level level = value != null && value ? Level.BODY : Level.NONE;
                ApiProvider.getConfig().setLevel(level);
            }
        }.reload();

        // These three have no side effects and are read lazily on the first get.
        onScreenDisplay = new PreferenceSetting(prefs, KEY_ON_SCREEN_DISPLAY, false);
        networkTraffic = new PreferenceSetting(prefs, KEY_NETWORK_TRAFFIC, false);
        apiBaseUrl = new StringSetting(prefs, KEY_API_BASE_URL, null);
    }

    /**
     * Typed as CachedValue, so callers see only get and set; set still dispatches to the overrides
     * above.
     */
    public CachedValue<String> apiBaseUrl() {
        return apiBaseUrl;
    }

    public CachedValue<Boolean> apiInterceptor() {
        return apiInterceptor;
    }

    public CachedValue<Environment> defaultEnvironment() {
        return defaultEnvironment;
    }

    public CachedValue<Integer> loggerVerbosity() {
        return loggerVerbosity;
    }

    public CachedValue<Boolean> networkTraffic() {
        return networkTraffic;
    }

    public CachedValue<Boolean> onScreenDisplay() {
        return onScreenDisplay;
    }

    public CachedValue<Boolean> secureScreen() {
        return secureScreen;
    }
}
