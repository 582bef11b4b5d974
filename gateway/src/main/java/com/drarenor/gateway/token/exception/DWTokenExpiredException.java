/*
 * Reports a token whose expiry time has passed, with the verifier's message and the default error
 * type.
 */
package com.drarenor.gateway.token.exception;

import com.drarenor.app.container.exceptions.DWException;

public class DWTokenExpiredException extends DWException {
	private static final long serialVersionUID = 1L;

	public DWTokenExpiredException(String message) {
		super(message);
	}
}
