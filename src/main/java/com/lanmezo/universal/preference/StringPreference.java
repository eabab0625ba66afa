/*
 * Wraps one string entry of SharedPreferences, reading it with a fallback and writing it back.
 */
package com.lanmezo.universal.preference;

import android.content.SharedPreferences;

public class StringPreference extends PreferenceHolder {
    private final String defaultValue;

    public StringPreference(SharedPreferences preferences, String key) {
        this(preferences, key, null);
    }

    public StringPreference(SharedPreferences preferences, String key, String defaultValue) {
        super(preferences, key);
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        // Gives defaultValue while the key is absent, which is null through the two-argument
        // constructor.
        return preferences.getString(key, defaultValue);
    }

    public void setValue(String value) {
        // apply updates memory at once and writes to disk in the background; a null value removes
        // the key, so the next read returns defaultValue.
        preferences.edit().putString(key, value).apply();
    }
}
