/*
 * Base for typed preference wrappers, pairing a SharedPreferences store with the one key a
 * subclass reads and writes.
 */
package com.lanmezo.universal.preference;

import android.content.SharedPreferences;

class PreferenceHolder {
    protected final SharedPreferences preferences;
    protected final String key;

    public PreferenceHolder(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }
}
