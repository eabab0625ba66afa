/*
 * Throws NullPointerException with the given message for a null value, otherwise returns the value
 * unchanged.
 */
package com.lanmezo.universal.util;

public final class Preconditions {
    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
