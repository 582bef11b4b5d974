package com.drarenor.app.container.exceptions;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DWExceptionUtils {

	/**
	 * The first DWException in the cause chain of the given throwable, itself included, or null.
	 */
	public static DWException getDWException(Throwable throwable) {
		for (Throwable current : ExceptionUtils.getThrowableList(throwable)) {
			if (current instanceof DWException) {
				return (DWException) current;
			}
		}
		return null;
	}
}
