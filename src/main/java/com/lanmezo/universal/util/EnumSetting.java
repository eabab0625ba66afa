/*
 * Persists an enum setting as its constant name; compute returns the default when the key is
 * absent or the stored name matches no constant.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

public class EnumSetting<T extends Enum<T>> extends MutableSetting<T> {
    private final Class<T> enumClass;

    public EnumSetting(SharedPreferences prefs, String key, Class<T> enumClass, T defaultValue) {
        super(prefs, key, defaultValue);
        this.enumClass = enumClass;
    }

    @Override
    protected T compute() {
        if (!prefs.contains(key)) return defaultValue;
        final String selected = prefs.getString(key, String.valueOf(defaultValue));
        try {
            return Enum.valueOf(enumClass, selected);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    @Override
    protected SharedPreferences.Editor write(SharedPreferences.Editor editor, T value) {
        // A null value is passed to putString, which SharedPreferences treats as removing the key.
        return editor.putString(key, value != null ? value.name() : null);
    }
}
