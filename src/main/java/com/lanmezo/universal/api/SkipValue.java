package com.lanmezo.universal.api;

import e.b.a.y;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.Set;

@Documented
@e.b.a.l
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SkipValue {
	// Returns null unless SkipValue is among the annotations, so any other type or field falls
	// through to the next factory.
	e.b.a.h_2.g_2 factory = new e.b.a.h_2.g_2() {
		@Override
		public e.b.a.h_2<?> a(final Type type, final Set<? extends Annotation> annotations, final e.b.a.v moshi) {
			return y.k(annotations, SkipValue.class) == null ? null : new SkipAdapter<>();
		}
	};
}
