package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Marks an enum type to be read and written by a {@link FallbackEnumJsonAdapter}
 * created with {@link #name()}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ReflectionFactory {
    String name();

    public static final JsonAdapter.Factory FACTORY = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(final Type type, final Set<? extends Annotation> annotations, final Moshi moshi) {
            // Bail out if has annotation
            if (!annotations.isEmpty()) {
                return null;
            }

            // Bail out if not an enum
            final Class<?> rawType = Types.getRawType(type);
            if (!rawType.isEnum()) {
                return null;
            }

            // Bail if not annotated.
            final ReflectionFactory annotation = rawType.getAnnotation(ReflectionFactory.class);
            if (annotation == null) {
                return null;
            }

            return new FallbackEnumJsonAdapter(rawType, annotation.name()).nullSafe();
        }
    };
}
