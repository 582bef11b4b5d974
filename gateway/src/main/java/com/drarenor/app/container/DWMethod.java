package com.drarenor.app.container;

import java.lang.reflect.Method;

/**
 * A located service method: the interface method and the registered implementation it runs on.
 */
public class DWMethod {

	private final Method method;
	private final Object service;

	public DWMethod(Method method, Object service) {
		this.method = method;
		this.service = service;
	}

	public String getMethodName() {
		return method.getName();
	}

	public Method getMethod() {
		return method;
	}

	public Object getService() {
		return service;
	}
}
