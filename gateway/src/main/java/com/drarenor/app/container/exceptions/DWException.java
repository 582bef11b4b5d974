package com.drarenor.app.container.exceptions;

/**
 * The exception a service or filter throws for an expected failure. The standard error output
 * reports its error type (the error code when one is given) and its instructors.
 */
public class DWException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_ERROR_TYPE = "Business";

	private String errorType = DEFAULT_ERROR_TYPE;
	private Object instructors;

	public DWException() {
		super();
	}

	public DWException(String message) {
		super(message);
	}

	public DWException(String errorCode, String message) {
		super(message);
		this.errorType = errorCode;
	}

	public String getErrorType() {
		return errorType;
	}

	public Object getInstructors() {
		return instructors;
	}
}
