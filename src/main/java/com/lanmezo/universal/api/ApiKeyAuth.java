/*
 * Wraps a credential string; toString puts the "Apikey " prefix before it, so "abc" prints as
 * "Apikey abc".
 */
package com.lanmezo.universal.api;

public final class ApiKeyAuth {
    private final String value;

    ApiKeyAuth(final String value) {
        this.value = value;
    }

    public static ApiKeyAuth of(final String value) {
        return new ApiKeyAuth(value);
    }

    @Override
    public String toString() {
        return "Apikey " + this.value;
    }
}
