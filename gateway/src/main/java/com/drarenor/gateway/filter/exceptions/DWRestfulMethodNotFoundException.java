/*
 * Exception raised when no method matches a request URL. The one-argument constructor builds its
 * message from the URL, while the no-argument constructor leaves the message to DWException.
 */
package com.drarenor.gateway.filter.exceptions;

import com.drarenor.app.container.exceptions.DWException;

public class DWRestfulMethodNotFoundException extends DWException {
	private static final long serialVersionUID = 1L;

	public DWRestfulMethodNotFoundException() {
		super();
	}

	public DWRestfulMethodNotFoundException(String url) {
		super(createMessage(url));
	}

	private static String createMessage(String url) {
		// A null URL throws IllegalArgumentException before super runs. For URL /a/b the message
		// ends in "{ url: /a/b, }".
		if (url == null) {
			throw new IllegalArgumentException();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Method找不到:{ ");
		sb.append(String.format("url: %s,", url));
		sb.append(" }");

		return sb.toString();
	}
}
