package com.lanmezo.universal.api;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * A {@link JsonAdapter} implementation to handle {@code enum}.
 * All known {@code enum} values are represented by their {@code String} equivalents.
 */
public final class EnumAdapter<T extends Enum<T>> extends JsonAdapter<T> {
    final Class<T> enumType;
    final T defaultValue;
    final T[] constants;
    final String[] names;
    final JsonReader.Options options;

    /**
     * names[i] is the name() of the constant's Json annotation when present, otherwise the constant
     * name. For example, a constant FOO annotated with name "foo" reads and writes as "foo".
     */
    EnumAdapter(final Class<T> enumType, final T defaultValue) {
        this.enumType = enumType;
        this.defaultValue = defaultValue;

        try {
            constants = enumType.getEnumConstants();
            names = new String[constants.length];
            // getEnumConstants returns constants in ordinal order, so names is indexed by ordinal,
            // which toJson relies on.
            for (int i = 0; i < constants.length; ++i) {
                final Enum constant = constants[i];
                final Field field = enumType.getField(constant.name());
                final Json annotation = field.getAnnotation(Json.class);
                names[i] = annotation != null ? annotation.name() : constant.name();
            }
            options = JsonReader.Options.of(names);
        } catch (final NoSuchFieldException e) {
            // A constant always has a public field of its own name, so this is not expected to
            // happen.
            throw new AssertionError(e);
        }
    }

    @Override
    public T fromJson(final JsonReader reader) throws IOException {
        // Any value not in names yields defaultValue, which may be null.
        final int index = reader.selectString(options);
        if (index != -1) {
            return constants[index];
        }
        reader.skipValue();
        return defaultValue;
    }

    @Override
    public void toJson(final JsonWriter writer, final T value) throws IOException {
        // A null value is written as JSON null.
        writer.value(value == null ? null : names[((Enum)value).ordinal()]);
    }

    @Override
    public String toString() {
        return "JsonAdapter("+enumType.getName()+").defaultValue( "+defaultValue+")";
    }
}
