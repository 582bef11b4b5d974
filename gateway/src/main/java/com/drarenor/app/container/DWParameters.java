package com.drarenor.app.container;

import java.util.LinkedHashMap;

/**
 * The arguments of a service call, by parameter name.
 */
public abstract class DWParameters extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
