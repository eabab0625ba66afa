/*
 * Reads and writes an enum by its JSON names and maps a string that names no constant to a chosen
 * fallback constant. The constructor builds the name table once. fromJson indexes into it by match
 * position, and toJson indexes into it by ordinal.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

final class FallbackEnumJsonAdapter<T extends Enum<T>> extends JsonAdapter<T> {

    private final JsonReader.Options options;

    private final Class<T> enumType;
    private final T[] constants;
    private final String[] names;
    private final T fallbackValue;


    FallbackEnumJsonAdapter(final Class<T> enumType, String names) {
        // The fallback is given by the constant's Java name, not its Json name. Enum.valueOf
        // throws IllegalArgumentException when no constant has that name, so a wrong name fails at
        // construction.
        this.fallbackValue = Enum.valueOf(enumType, names);
        this.enumType = enumType;
        try {
            // getEnumConstants returns the constants in ordinal order, so names[i] belongs to the
            // constant with ordinal i, which toJson relies on.
            constants = enumType.getEnumConstants();
            this.names = new String[constants.length];
            for (int i = 0; i < constants.length; i++) {
                final T constant = constants[i];
                final Json annotation = enumType.getField(constant.name()).getAnnotation(Json.class);
                // A Json name overrides the constant's own name.
                final String name = annotation != null ? annotation.name() : constant.name();
                this.names[i] = name;
            }
            // Options prepares the names so that selectString can match the next string and return
            // its index into names and constants.
            options = JsonReader.Options.of(this.names);
        } catch (final NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public T fromJson(final JsonReader reader) throws IOException {
        int index = reader.selectString(options);
        if (index != -1) {
            return constants[index];
        } else {
            // An unmatched string is still consumed, so the reader moves past it before the
            // fallback is returned.
            reader.nextString();
            return fallbackValue;
        }
    }

    @Override
    public void toJson(final JsonWriter writer, final T value) throws IOException {
        writer.value(names[value.ordinal()]);
    }

    @Override
    public String toString() {
        return "JsonAdapter(" + enumType.getName() + ").fallbackEnum(" + fallbackValue + ")";
    }
}
