package com.drarenor.app.service.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Publishes a service interface method on /restful/standard/{module}/{path} for one verb. The
 * path may hold variables, e.g. "products/{id}", which bind to the parameters of those names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DWRestfulPath {

	String value();

	DWRequestMethod method() default DWRequestMethod.GET;
}
