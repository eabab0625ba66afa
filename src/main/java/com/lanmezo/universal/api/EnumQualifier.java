package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * JSON qualifier for enum values: a value with no matching constant is read as the
 * constant named by {@link #value()}, or as {@code null} when that name is empty.
 */
@JsonQualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumQualifier {

    String value();

    /**
     * Only takes enum types that carry at least one qualifier annotation; every other type is
     * declined with null.
     */
    JsonAdapter.Factory FACTORY = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(final Type type, final Set<? extends Annotation> annotations, final Moshi moshi) {
            final Class<?> rawType = Types.getRawType(type);

            // Bail if not a enum
            if (!rawType.isEnum()) {
                return null;
            }

            // Bail if no annotations
            if (annotations.isEmpty()) {
                return null;
            }

                // Find an annotation that can handle this type.
            Set<Annotation> delegateAnnotations = null;
            Enum result = null;
            // Only the first EnumQualifier is used, and other annotations are not inspected.
            for (final Annotation annotation : annotations) {
                if (!(annotation instanceof EnumQualifier)) {
                    continue;
                }
                // delegateAnnotations is the set without this qualifier. It is non-null only when
                // an EnumQualifier was found.
                final LinkedHashSet<Annotation> newAnnotations =
                        new LinkedHashSet<Annotation>(annotations);
                newAnnotations.remove(annotation);
                delegateAnnotations = Collections.unmodifiableSet(newAnnotations);

                String resultName = ((EnumQualifier) annotation).value();
                // An empty value leaves result null, so unknown JSON values read as null. Any
                // other value must exactly match a constant name, or Enum.valueOf throws
                // IllegalArgumentException when the adapter is requested.
                if (!"".equals(resultName)) {
                    result = Enum.valueOf((Class) rawType, resultName);
                }
                break;
            }

            // Bail if not annotated.
            if (delegateAnnotations == null) {
                return null;
            }
            // result becomes the fallback that EnumAdapter returns for unmatched values.
            return new EnumAdapter(rawType, result);
        }
    };
}
