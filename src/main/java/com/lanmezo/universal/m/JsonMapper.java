package com.lanmezo.universal.m;

import com.lanmezo.universal.api.ReflectionFactory;
import com.lanmezo.universal.api.SkipValue;

import e.b.a.h_2;
import e.b.a.v;

public final class JsonMapper {
    /**
     * Built once at class load, with the two factories registered in this order.
     */
    private static final v mapper;

    static {
        v.a builder = new v.a();
        builder.a(SkipValue.factory);
        builder.a(ReflectionFactory.FACTORY);
        mapper = builder.d();
    }

    public static <T> h_2<T> adapterFor(Class<T> type) {
        return mapper.c(type);
    }

    /**
     * Any exception while parsing is printed and becomes null, so callers must check for null.
     */
    public static <T> T fromJson2(Class<T> type, String json) {
        try {
            return mapper.c(type).fromJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> String toJson2(Class<T> type, T obj) {
        return mapper.c(type).toJson(obj);
    }
}
