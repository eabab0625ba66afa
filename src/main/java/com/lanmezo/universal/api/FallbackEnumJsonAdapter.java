package com.lanmezo.universal.api;

import java.io.IOException;

/**
 * Unknown JSON values map to a fixed fallback constant instead of failing. Each entry of names
 * lines up with the constant at the same ordinal.
 */
final class FallbackEnumJsonAdapter<T extends Enum<T>> extends e.b.a.h_2<T> {

    private final e.b.a.m.a options;

    private final Class<T> enumType;
    private final T[] constants;
    private final String[] names;
    private final T fallbackValue;


    FallbackEnumJsonAdapter(final Class<T> enumType, String names) {
        // Resolved first, so a names value that is not a constant of enumType throws
        // IllegalArgumentException before any reflection runs.
        this.fallbackValue = Enum.valueOf(enumType, names);
        this.enumType = enumType;
        try {
            constants = enumType.getEnumConstants();
            this.names = new String[constants.length];
            for (int i = 0; i < constants.length; i++) {
                final T constant = constants[i];
                final e.b.a.g_2 annotation = enumType.getField(constant.name()).getAnnotation(e.b.a.g_2.class);
                // An e.b.a.g_2 name overrides the constant's own name.
                final String name = annotation != null ? annotation.name() : constant.name();
                this.names[i] = name;
            }
            options = e.b.a.m.a.a(this.names);
        } catch (final NoSuchFieldException e) {
            // getField on a real constant's name cannot fail, so this never happens in practice.
            throw new AssertionError(e);
        }
    }

    @Override
    public T fromJson(final e.b.a.m reader) throws IOException {
        // An index of -1 means no entry in names matched.
        int index = reader.R(options);
        if (index != -1) {
            return constants[index];
        } else {
            reader.B();
            return fallbackValue;
        }
    }

    @Override
    public void toJson(final e.b.a.s writer, final T value) throws IOException {
        // A null value throws NullPointerException here.
        writer.a0(names[value.ordinal()]);
    }

    @Override
    public String toString() {
        return "JsonAdapter(" + enumType.getName() + ").fallbackEnum(" + fallbackValue + ")";
    }
}
