package com.lanmezo.universal.api;

import f.x;

import java.util.ArrayList;
import java.util.List;

public final class RequestInterceptors {

    /**
     * A mutable shared list. Only entries present when addInterceptors runs are added, in list
     * order.
     */
    public static List<f.u> interceptors = new ArrayList<>();

    public static x.b addInterceptors(x.b builder) {
        // Changing the list while this loop runs throws ConcurrentModificationException.
        for (f.u interceptor : interceptors) {
            builder.a(interceptor);
        }
        return builder;
    }

}
