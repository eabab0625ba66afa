/*
 * Wraps another adapter so that a JSON null reads as a fixed value, while every other token and
 * all writing go to the wrapped adapter. Fallback's factory creates it only for the raw types in
 * PRIMITIVE_TYPES.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

final class FallbackOnNullJsonAdapter<T> extends JsonAdapter<T> {

    /**
     * Lists the eight primitive classes that Fallback has a member for. The factory declines any
     * raw type outside this set.
     */
    static final Set<Class<?>> PRIMITIVE_TYPES;

    static {
        PRIMITIVE_TYPES = new LinkedHashSet<>();
        PRIMITIVE_TYPES.add(boolean.class);
        PRIMITIVE_TYPES.add(byte.class);
        PRIMITIVE_TYPES.add(char.class);
        PRIMITIVE_TYPES.add(double.class);
        PRIMITIVE_TYPES.add(float.class);
        PRIMITIVE_TYPES.add(int.class);
        PRIMITIVE_TYPES.add(long.class);
        PRIMITIVE_TYPES.add(short.class);
    }

    final JsonAdapter<T> delegate;
    final T fallbackValue;
    final String name;

    FallbackOnNullJsonAdapter(JsonAdapter<T> delegate, T fallbackValue, String name) {
        this.delegate = delegate;
        this.fallbackValue = fallbackValue;
        this.name = name;
    }

    @Override
    public T fromJson(JsonReader reader) throws IOException {

        if (reader.peek() == JsonReader.Token.NULL) {
            // The null token has to be consumed before returning, or the reader would still be on
            // it when the next value is read.
            reader.nextNull();
            return fallbackValue;
        } else {
            return delegate.fromJson(reader);
        }
    }

    @Override
    public void toJson(JsonWriter writer, T value) throws IOException {
        delegate.toJson(writer, value);
    }

    @Override
    public String toString() {
        // Shows which member and value are used, such as fallbackInt=0 for an int with the
        // default.
        return delegate + ".fallbackOnNull(" + name + "=" + fallbackValue + ")";
    }
}
