package com.drarenor.app.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Publishes a service interface method on /eai under an EAI service name (the "name" of the
 * digi-service header), or on /eai/callback under a callback name (the digi-callback-callback
 * header).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DWEai {

	String service() default "";

	String callback() default "";
}
