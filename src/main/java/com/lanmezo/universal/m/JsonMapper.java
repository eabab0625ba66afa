/*
 * Shares one Moshi instance, built once in the static initializer with the SkipValue and
 * reflection factories, for converting classes to and from JSON strings.
 */
package com.lanmezo.universal.m;

import com.lanmezo.universal.api.ReflectionFactory;
import com.lanmezo.universal.api.SkipValue;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

public final class JsonMapper {
    private static final Moshi mapper;

    static {
        Moshi.Builder builder = new Moshi.Builder();
        // Moshi tries added factories in the order they were added, so SkipValue.factory gets the
        // first chance at each type before the reflection factory.
        builder.add(SkipValue.factory);
        builder.add(ReflectionFactory.FACTORY);
        mapper = builder.build();
    }

    public static <T> JsonAdapter<T> adapterFor(Class<T> type) {
        return mapper.adapter(type);
    }

    /**
     * Any failure, including malformed JSON, is printed and turned into null, so callers cannot
     * tell bad input from a JSON null.
     */
    public static <T> T fromJson(Class<T> type, String json) {
        try {
            return mapper.adapter(type).fromJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> String toJson(Class<T> type, T obj) {
        return mapper.adapter(type).toJson(obj);
    }
}
