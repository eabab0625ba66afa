/*
 * Part of the stand-in for the product's backend HTTP API (see BackendServer): JSON reading and
 * writing with Moshi over plain Maps and Lists, the only form the stand-in keeps its data in.
 */
package com.lanmezo.stub.backend;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects are LinkedHashMaps, arrays ArrayLists. Numbers read as Long when they are whole and as
 * Double otherwise, so ids and counts are written back without a ".0".
 */
final class Json {

    private static final JsonAdapter<Object> ADAPTER =
            new Moshi.Builder().build().adapter(Object.class).serializeNulls();

    private Json() {
    }

    /**
     * Returns null for an empty text; malformed JSON throws.
     */
    static Object parse(String text) throws IOException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return normalize(ADAPTER.fromJson(text));
    }

    static String write(Object value) {
        return ADAPTER.toJson(value);
    }

    /**
     * A deep copy in which whole Doubles become Longs, Maps LinkedHashMaps and Lists ArrayLists.
     */
    @SuppressWarnings("unchecked")
    static Object normalize(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                copy.add(normalize(item));
            }
            return copy;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
                return (long) d;
            }
            return d;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /**
     * Builds an object from name/value pairs, keeping their order.
     */
    static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * The object under name, or null when it is absent or not an object.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object parent, String name) {
        if (!(parent instanceof Map)) {
            return null;
        }
        Object value = ((Map<String, Object>) parent).get(name);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /**
     * The value under name as text (numbers without a fraction), or null.
     */
    @SuppressWarnings("unchecked")
    static String string(Object parent, String name) {
        if (!(parent instanceof Map)) {
            return null;
        }
        Object value = ((Map<String, Object>) parent).get(name);
        return value == null || value instanceof Map || value instanceof List ? null : String.valueOf(value);
    }

    /**
     * Copies the entries of changes into target; where both hold an object under the same name,
     * the two objects are merged the same way.
     */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<String, Object> changes) {
        for (Map.Entry<String, Object> entry : changes.entrySet()) {
            Object old = target.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), normalize(entry.getValue()));
            }
        }
    }
}
