/*
 * Exception raised when no method is found for an EAI service ID. The one-argument constructor
 * builds its message from that ID, while the no-argument constructor leaves the message to
 * DWException.
 */
package com.drarenor.gateway.filter.exceptions;

import com.drarenor.app.container.exceptions.DWException;

public class DWEaiMethodNotFoundException extends DWException {
	private static final long serialVersionUID = 1L;

	public DWEaiMethodNotFoundException() {
		super();
	}

	public DWEaiMethodNotFoundException(String eaiServiceId) {
		super(createMessage(eaiServiceId));
	}

	private static String createMessage(String eaiServiceId) {
		// A null ID throws IllegalArgumentException before the parent constructor runs. For ID abc
		// the message ends in "{ EAI service ID: abc, }".
		if (eaiServiceId == null) {
			throw new IllegalArgumentException();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Method找不到:{ ");
		sb.append(String.format("EAI service ID: %s,", eaiServiceId));
		sb.append(" }");

		return sb.toString();
	}
}
