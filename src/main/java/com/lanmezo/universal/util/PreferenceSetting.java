/*
 * Stores a Boolean setting; an absent key yields the default, which may be null, and writing null
 * removes the key so the default applies again.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

public class PreferenceSetting extends MutableSetting<Boolean> {

    public PreferenceSetting(SharedPreferences prefs, String key, Boolean defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    protected Boolean compute() {
        if (!prefs.contains(key)) return defaultValue;
        return prefs.getBoolean(key, defaultValue != null ? defaultValue.booleanValue() : false);
    }

    @Override
    protected SharedPreferences.Editor write(SharedPreferences.Editor editor, Boolean value) {
        if (value == null) editor.remove(key);
        else editor.putBoolean(key, value);
        return editor;
    }
}
