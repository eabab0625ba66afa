/*
 * Stores a String setting; getString already returns the default for an absent key, and a null
 * value passed to putString removes the key.
 */
package com.lanmezo.universal.util;

import android.content.SharedPreferences;

public class StringSetting extends MutableSetting<String> {

    public StringSetting(SharedPreferences prefs, String key, String defaultValue) {
        super(prefs, key, defaultValue);
    }

    @Override
    protected String compute() {
        return prefs.getString(key, defaultValue);
    }

    @Override
    protected SharedPreferences.Editor write(SharedPreferences.Editor editor, String value) {
        return editor.putString(key, value);
    }
}
