package com.drarenor.app.container;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Parameters of the request's query: a name given once maps to its string, a repeated name to
 * the list of its strings.
 */
public class DWQueryStringParameters extends DWParameters {
	private static final long serialVersionUID = 1L;

	public DWQueryStringParameters(HttpServletRequest request) {
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			String[] values = entry.getValue();
			put(entry.getKey(), values.length == 1 ? values[0] : Arrays.asList(values));
		}
	}

	public Map<String, Object> getParameters() {
		return this;
	}
}
