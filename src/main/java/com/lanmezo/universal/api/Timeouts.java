package com.lanmezo.universal.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Per-method timeouts. Each nested annotation overrides the matching member here for its own kind.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Timeouts {

    /**
     * Establishes the default connection timeout. Negative values are ignored.
     */
    int connect() default -1;

    /**
     * Establishes the default read timeout. Negative values are ignored.
     */
    int read() default -1;

    /**
     * Establishes the default write timeout. Negative values are ignored.
     */
    int write() default -1;

    /**
     * Unit applied to the timeouts declared in this annotation.
     */
    TimeUnit unit();

    /**
     * Advanced connection timeout declaration.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @interface ConnectTimeout {

        int value();

        TimeUnit unit();

    }

    /**
     * Advance read timeout declaration.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @interface ReadTimeout {

        int value();

        TimeUnit unit();

    }

    /**
     * Advanced write timeout declaration.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @interface WriteTimeout {

        int value();

        TimeUnit unit();

    }

}
