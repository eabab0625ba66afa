/*
 * Marks a public one-argument method as an event receiver and selects the thread it runs on, MAIN
 * by default.
 */
package net.midanex.sdk.eventbus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Subscribe
{
	ThreadMode thread() default ThreadMode.MAIN;

	enum ThreadMode
	{MAIN, BACKGROUND}
}
