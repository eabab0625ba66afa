package com.lanmezo.universal.api;

/**
 * Both callbacks ignore their arguments. Use it where the outcome of a call is not needed.
 */
public class EmptyCallback<T> implements h.d_2<T> {
    @Override
    public void a(h.b<T> call, h.r<T> response) {}

    @Override
    public void b(h.b<T> call, Throwable t) {}
}
