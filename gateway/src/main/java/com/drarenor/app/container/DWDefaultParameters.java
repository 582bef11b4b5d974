package com.drarenor.app.container;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Parameters read from a JSON object body; a blank body gives none.
 */
public class DWDefaultParameters extends DWParameters {
	private static final long serialVersionUID = 1L;

	public DWDefaultParameters() {
	}

	public DWDefaultParameters(String jsonBody) {
		if (StringUtils.isNotBlank(jsonBody)) {
			putAll(new JSONObject(jsonBody).toMap());
		}
	}
}
