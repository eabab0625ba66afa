package com.lanmezo.universal.api;

import f.a0;
import f.c0;

import java.io.IOException;
import java.lang.reflect.Method;

class TimeoutInterceptor implements f.u {

    @Override
    public c0 a(f.u.a chain) throws IOException {
        final a0 request = chain.a();

        // Without an invocation tag or method, the chain is left unchanged.
        final h.j invocation = request.h(h.j.class);
        final Method method = invocation != null ? invocation.a() : null;

        final Timeouts timeouts = method != null ? method.getAnnotation(Timeouts.class) : null;
        final Timeouts.ConnectTimeout connect = method != null ? method.getAnnotation(Timeouts.ConnectTimeout.class) : null;
        final Timeouts.WriteTimeout write = method != null ? method.getAnnotation(Timeouts.WriteTimeout.class) : null;
        final Timeouts.ReadTimeout read = method != null ? method.getAnnotation(Timeouts.ReadTimeout.class) : null;

        // The nested annotation wins over Timeouts. Connect values go to g, write to c and read to
        // b.
        if (connect != null) {
            chain = chain.g(connect.value(), connect.unit());
        } else if (timeouts != null && timeouts.connect() >= 0) {
            chain = chain.g(timeouts.connect(), timeouts.unit());
        }

        if (write != null) {
            chain = chain.c(write.value(), write.unit());
        } else if (timeouts != null && timeouts.write() >= 0) {
            chain = chain.c(timeouts.write(), timeouts.unit());
        }

        if (read != null) {
            chain = chain.b(read.value(), read.unit());
        } else if (timeouts != null && timeouts.read() >= 0) {
            chain = chain.b(timeouts.read(), timeouts.unit());
        }

        // Each call returns a new chain, so the request goes through the last one assigned.
        return chain.h(request);
    }

}
