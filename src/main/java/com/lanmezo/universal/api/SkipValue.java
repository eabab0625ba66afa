/*
 * Marks a field or method as a Moshi JSON qualifier whose value is skipped when read and written
 * as JSON null. The nested factory supplies a SkipAdapter for any type that carries this
 * annotation.
 */
package com.lanmezo.universal.api;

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
import java.lang.reflect.Type;
import java.util.Set;

@Documented
@JsonQualifier
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SkipValue {
	JsonAdapter.Factory factory = new JsonAdapter.Factory() {
		@Override
		public JsonAdapter<?> create(final Type type, final Set<? extends Annotation> annotations, final Moshi moshi) {
			// Types.nextAnnotations yields null when SkipValue is not among the annotations. The
			// factory then returns null, so Moshi moves on to its other factories for that type.
			return Types.nextAnnotations(annotations, SkipValue.class) == null ? null : new SkipAdapter<>();
		}
	};
}
