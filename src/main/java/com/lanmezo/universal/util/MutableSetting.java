/*
 * Adds SharedPreferences persistence to CachedValue: set updates the cache and saves through the
 * subclass's write with an asynchronous apply, while subclasses read the stored value in compute.
 */
package com.lanmezo.universal.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

public abstract class MutableSetting<T> extends CachedValue<T> {
    protected final SharedPreferences prefs;
    protected final String key;
    protected final T defaultValue;

    protected MutableSetting(SharedPreferences prefs, String key, T defaultValue) {
        this.prefs = prefs;
        this.key = key;
        this.defaultValue = defaultValue;
    }


    @SuppressLint("CommitPrefEdits")
    @Override
    public void set(T value) {
        super.set(value);
        write(prefs.edit(), value).apply();
    }

    /**
     * Sends the current value back through set, so overrides of set run their side effects and the
     * value is written to storage; returns this, typed as the caller's subclass, for chaining.
     */
    public <P extends MutableSetting<T>> P reload() {
        //noinspection unchecked
        set(get());
        return (P) this;
    }

    protected abstract SharedPreferences.Editor write(SharedPreferences.Editor editor, T value);
}
