/*
 * Wraps a credential string; toString puts the "Bearer " prefix before it, so "abc" prints as
 * "Bearer abc".
 */
package com.lanmezo.universal.api;

public final class BearerAuth {

    private final String value;

    BearerAuth(final String value) {
        this.value = value;
    }

    public static BearerAuth of(final String value) {
        return new BearerAuth(value);
    }

    @Override
    public String toString() {
        return "Bearer " + this.value;
    }
}
