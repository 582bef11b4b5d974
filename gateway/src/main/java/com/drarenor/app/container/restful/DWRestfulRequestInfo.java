package com.drarenor.app.container.restful;

import java.util.HashMap;
import java.util.Map;

/**
 * A restful standard request: its path below the module, its query parameters, and the path
 * variables that the matched method's path pattern takes from it.
 */
public class DWRestfulRequestInfo {

	private final String path;
	private final Map<String, Object> parameters;
	private final Map<String, Object> pathVariables = new HashMap<>();

	public DWRestfulRequestInfo(String path, Map<String, Object> parameters) {
		this.path = path;
		this.parameters = parameters;
	}

	public String getPath() {
		return path;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public Map<String, Object> getPathVariables() {
		return pathVariables;
	}
}
