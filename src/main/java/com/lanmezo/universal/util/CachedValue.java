/*
 * Holds a lazily computed value: get runs compute once under a lock and set replaces the value;
 * because null means "not computed", a null result is recomputed on each get.
 */
package com.lanmezo.universal.util;

import java.util.concurrent.atomic.AtomicReference;

public abstract class CachedValue<T> {
    private final AtomicReference<T> value = new AtomicReference<>();

    public final T get() {
        if (value.get() == null) {
            synchronized (value) {
                if (value.get() == null) value.set(compute());
            }
        }
        return value.get();
    }

    public void set(T value) {
        this.value.set(value);
    }

    protected abstract T compute();
}
