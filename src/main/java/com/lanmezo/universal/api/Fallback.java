/*
 * Lets a Moshi field or method of primitive type read a JSON null as a value fixed in its
 * annotation. FACTORY looks for the Fallback qualifier among the annotations of an adapter request
 * and builds the member name that fits the raw type. It reads that member by reflection and wraps
 * the plain adapter for the type in FallbackOnNullJsonAdapter. Requests without the qualifier, or
 * for non-primitive types, are declined so other factories can serve them.
 */
package com.lanmezo.universal.api;

import android.util.Pair;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * This annotation may be used to provide fallback values for certain primitive types, if null values
 * are found in undesired places in json docs.
 */
@JsonQualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Fallback {

    /**
     * The value a JSON null reads as, one member per primitive type (see FACTORY).
     */
    boolean fallbackBoolean() default false;
    byte fallbackByte() default 0;
    char fallbackChar() default 0;
    double fallbackDouble() default 0;
    float fallbackFloat() default 0;
    int fallbackInt() default 0;
    long fallbackLong() default 0;
    short fallbackShort() default 0;

    /**
     * Wraps the adapter of a primitive type qualified with this annotation so that JSON nulls
     * yield the value of the matching "fallback" member of the annotation.
     */
    JsonAdapter.Factory FACTORY = new JsonAdapter.Factory() {

        // Builds the annotation member name from the primitive's simple name, so int.class gives
        // "int", then "Int", then "fallbackInt". Locale.US keeps the upper-casing the same
        // whatever the device locale is.
        private String fallbackName(final Class<?> primitiveType) {
            final String name = primitiveType.getSimpleName();
            final String capName = name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
            return "fallback" + capName;
        }

        private <A extends Annotation> Pair<A, Set<Annotation>> findQualifier(
                final Set<? extends Annotation> annotations,
                final Class<A> expectedType
        ) {
            // Only annotation types themselves marked with JsonQualifier are accepted.
            if (!expectedType.isAnnotationPresent(JsonQualifier.class)) {
                throw new IllegalArgumentException(expectedType + " is not a JsonQualifier.");
            }

            // An empty set can hold no qualifier, so create gets null and declines.
            if (annotations.isEmpty()) {
                return null;
            }

            for (Annotation annotation : annotations) {
                final Class<? extends Annotation> annotationType = annotation.annotationType();
                if (expectedType.equals(annotationType)) {
                    // The other annotations are copied without the match. The adapter that create
                    // then asks for is looked up without Fallback and does not come back to this
                    // factory.
                    final Set<Annotation> delegateAnnotations = new LinkedHashSet<>(annotations);
                    delegateAnnotations.remove(annotation);
                    @SuppressWarnings("unchecked") final A castAnnotation = (A) annotation;
                    return new Pair<>(castAnnotation, Collections.unmodifiableSet(delegateAnnotations));
                }
            }

            return null;
        }

        private Object readFallback(final Fallback annotation, final String name) {
            try {
                // getMethod finds the public member by name, and invoke returns its value boxed,
                // such as an Integer for fallbackInt. Any reflection failure becomes an
                // AssertionError, because the names built by fallbackName match the eight declared
                // members.
                final Method method = Fallback.class.getMethod(name);
                return method.invoke(annotation);
            } catch (final Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public JsonAdapter<?> create(
                final Type type,
                final Set<? extends Annotation> annotations,
                final Moshi moshi
        ) {
            final Pair<Fallback, Set<Annotation>> pair = findQualifier(annotations, Fallback.class);
            // Returning null tells Moshi this factory does not handle the request, so it tries the
            // next one.
            if (pair == null) {
                return null;
            }

            // Only the eight primitive classes pass this check, so boxed types such as Integer are
            // declined here.
            final Class<?> rawType = Types.getRawType(type);
            if (!FallbackOnNullJsonAdapter.PRIMITIVE_TYPES.contains(rawType)) {
                return null;
            }

            final String fallbackName = fallbackName(rawType);
            final Object fallbackValue = readFallback(pair.first, fallbackName);

            // The delegate is the ordinary adapter for the same type with the remaining
            // qualifiers. It reads every non-null token and does all the writing.
            JsonAdapter<Object> typeAdapter = moshi.adapter(type, pair.second);
            return new FallbackOnNullJsonAdapter<>(typeAdapter, fallbackValue, fallbackName);
        }

    };
}
