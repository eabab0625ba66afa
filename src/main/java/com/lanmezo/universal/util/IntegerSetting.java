/*
 * Stores an Integer setting; the contains check lets a null default be returned for an absent key,
 * and writing null removes the key so the default applies again.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

public class IntegerSetting extends MutableSetting<Integer> {
    public IntegerSetting(SharedPreferences prefs, String key, Integer defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    protected Integer compute() {
        if (!prefs.contains(key)) return defaultValue;
        return prefs.getInt(key, defaultValue != null ? defaultValue.intValue() : 0);
    }

    @Override
    protected SharedPreferences.Editor write(SharedPreferences.Editor editor, Integer value) {
        if (value == null) editor.remove(key);
        else editor.putInt(key, value);
        return editor;
    }
}
