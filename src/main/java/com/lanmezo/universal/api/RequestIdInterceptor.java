package com.lanmezo.universal.api;

import f.a0;
import f.c0;

import java.io.IOException;
import java.util.UUID;

public class RequestIdInterceptor implements f.u {
    @Override
    public c0 a(final f.u.a chain) throws IOException {
        final a0 request = chain.a();
        final a0.a builder = request.g();
        // A new random UUID is generated on every pass through this interceptor.
        builder.b("X-Request-ID", UUID.randomUUID().toString());
        // The rebuilt request is passed on, not the one taken from the chain.
        return chain.h(builder.a());
    }
}
