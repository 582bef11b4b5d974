/*
 * Thrown when a located service has no method that fits the requested name and parameters; the
 * message lists the call.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.container.DWParameters;

public class DWMethodNotFoundException extends DWException {
	private static final long serialVersionUID = 1L;

	public DWMethodNotFoundException(String moduleName, String serviceName, String methodName, DWParameters parameters) {
		super(createMessage("Method找不到", moduleName, serviceName, methodName, parameters));
	}

	/**
	 * Package-private so the anonymous-access exception can share this layout under its own title.
	 */
	static String createMessage(String title, String moduleName, String serviceName, String methodName, DWParameters parameters) {
		StringBuilder sb = new StringBuilder();
		sb.append(title).append(":{ ");
		// Only the parameter names go into the message, never their values: parameters {"id": 5,
		// "qty": 2} print as "[id, qty]", and null parameters print as "null".
		sb.append(String.format("module: %s, service: %s, method: %s, parameters: %s,", moduleName, serviceName, methodName,
				parameters == null ? null : parameters.keySet()));
		sb.append(" }");

		String message = sb.toString();
		return message;
	}
}
