/*
 * Reports a token that fails verification or is refused by IAM, with the verifier's message.
 */
package com.drarenor.gateway.token.exception;

import com.drarenor.app.container.exceptions.DWException;

public class DWTokenSignatureException extends DWException {
	private static final long serialVersionUID = 1L;

	public DWTokenSignatureException(String message) {
		super(message);
	}
}
