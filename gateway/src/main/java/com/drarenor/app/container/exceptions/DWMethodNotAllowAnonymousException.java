/*
 * Thrown when a request without a token reaches a method that has no DWAllowAnonymous mark.
 */
package com.drarenor.app.container.exceptions;

import com.drarenor.app.container.DWParameters;

public class DWMethodNotAllowAnonymousException extends DWException {
	private static final long serialVersionUID = 1L;

	public DWMethodNotAllowAnonymousException(String moduleName, String serviceName, String methodName, DWParameters parameters) {
		// Builds its message with the method-not-found builder, so only the title differs between
		// the two.
		super(DWMethodNotFoundException.createMessage("Method不允許匿名存取", moduleName, serviceName, methodName, parameters));
	}
}
