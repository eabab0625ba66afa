/*
 * An OkHttp interceptor that sends each request on with an X-Request-ID header set to a new random
 * UUID, so every call gets a distinct id.
 */
package com.lanmezo.universal.api;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.UUID;

public class RequestIdInterceptor implements Interceptor {
    @Override
    public Response intercept(final Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();
        final Request.Builder builder = request.newBuilder();
        // header replaces any value the request already has under this name.
        builder.header("X-Request-ID", UUID.randomUUID().toString());
        return chain.proceed(builder.build());
    }
}
