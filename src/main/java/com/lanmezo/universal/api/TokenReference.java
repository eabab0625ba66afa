/*
 * Wraps a string value; toString prints it in quotes, so "abc" prints as Token reference="abc".
 */
package com.lanmezo.universal.api;

public final class TokenReference {

    private final String value;

    TokenReference(final String value) {
        this.value = value;
    }

    public static TokenReference of(final String value) {
        return new TokenReference(value);
    }

    @Override
    public String toString() {
        return String.format("Token reference=\"%s\"", this.value);
    }
}
