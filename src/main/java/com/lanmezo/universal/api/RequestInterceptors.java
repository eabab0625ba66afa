/*
 * Keeps a shared, mutable static list of interceptors and adds them to a given
 * OkHttpClient.Builder.
 */
package com.lanmezo.universal.api;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.List;

public final class RequestInterceptors {

    public static List<Interceptor> interceptors = new ArrayList<>();

    public static OkHttpClient.Builder addInterceptors(OkHttpClient.Builder builder) {
        // Adds them in list order and returns the same builder for chaining.
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        return builder;
    }

}
