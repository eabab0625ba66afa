/*
 * Wraps the outcome of one Retrofit call, meaning the Call, its Response and any Throwable, for
 * hand-off to listener callbacks. Each accessor returns null when no CallResult was given.
 * CallResult's factories decide which of response and error are set.
 */
package com.lanmezo.universal.api;

import retrofit2.Call;
import retrofit2.Response;

public abstract class ApiCall<T> {
    private final CallResult<T> callResult;

    /**
     * Used when there was no HTTP call; call(), response() and error() then all return null.
     */
    protected ApiCall() {
        this.callResult = null;
    }

    public Call<T> call() {
        return callResult != null ? callResult.call : null;
    }

    public Response<T> response() {
        return callResult != null ? callResult.response : null;
    }

    public Throwable error() {
        return callResult != null ? callResult.error : null;
    }

    protected ApiCall(CallResult<T> callResult) {
        this.callResult = callResult;
    }

    /**
     * Its constructor is private, so instances come only from the static factories below.
     */
    public static class CallResult<T> {
        private final Call<T> call;
        private final Response<T> response;
        private final Throwable error;

        private CallResult(Call<T> call, Response<T> response, Throwable error) {
            this.call = call;
            this.response = response;
            this.error = error;
        }

        /**
         * Copies the three values of an existing ApiCall so they can be rewrapped in another
         * ApiCall subclass with the same body type. If that call had no CallResult, all three
         * values are null.
         */
        public static <T> CallResult<T> fromCall(final ApiCall<T> original) {
            return new CallResult<T>(original.call(), original.response(), original.error());
        }

        /**
         * Holds the cause with no response; success is the reverse.
         */
        public static <T> CallResult<T> failure(final Call<T> call, final Throwable cause) {
            return new CallResult<T>(call, null, cause);
        }

        public static <T> CallResult<T> success(final Call<T> call, final Response<T> response) {
            return new CallResult<T>(call, response, null);
        }

        /**
         * Accepts any mix, including both a response and an error, or neither.
         */
        public static <T> CallResult<T> of(final Call<T> call, final Response<T> response, final Throwable error) {
            return new CallResult<T>(call, response, error);
        }
    }
}
