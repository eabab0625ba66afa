/*
 * Sets per-call OkHttp connect, write and read timeouts from annotations on the Retrofit service
 * method that made the request. Retrofit tags the request with an Invocation, and the method is
 * read from it. Without that tag no timeout changes, and the request proceeds with the chain's own
 * settings.
 */
package com.lanmezo.universal.api;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Invocation;

import java.io.IOException;
import java.lang.reflect.Method;

class TimeoutInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();

        // When the request has no Invocation tag, method is null and each annotation below is null
        // too.
        final Invocation invocation = request.tag(Invocation.class);
        final Method method = invocation != null ? invocation.method() : null;

        final Timeouts timeouts = method != null ? method.getAnnotation(Timeouts.class) : null;
        final Timeouts.ConnectTimeout connect = method != null ? method.getAnnotation(Timeouts.ConnectTimeout.class) : null;
        final Timeouts.WriteTimeout write = method != null ? method.getAnnotation(Timeouts.WriteTimeout.class) : null;
        final Timeouts.ReadTimeout read = method != null ? method.getAnnotation(Timeouts.ReadTimeout.class) : null;

        // The nested annotation wins over Timeouts. Connect values go to withConnectTimeout, write to
        // withWriteTimeout and read to withReadTimeout.
        if (connect != null) {
            chain = chain.withConnectTimeout(connect.value(), connect.unit());
        } else if (timeouts != null && timeouts.connect() >= 0) {
            chain = chain.withConnectTimeout(timeouts.connect(), timeouts.unit());
        }

        if (write != null) {
            chain = chain.withWriteTimeout(write.value(), write.unit());
        } else if (timeouts != null && timeouts.write() >= 0) {
            chain = chain.withWriteTimeout(timeouts.write(), timeouts.unit());
        }

        if (read != null) {
            chain = chain.withReadTimeout(read.value(), read.unit());
        } else if (timeouts != null && timeouts.read() >= 0) {
            chain = chain.withReadTimeout(timeouts.read(), timeouts.unit());
        }

        // The chain returned by the with calls is the one that must proceed, because each call
        // gives a new chain and leaves the old one as it was.
        return chain.proceed(request);
    }

}
