package com.drarenor.app.container;

/**
 * Parameters of a multipart request: text parts as strings, file parts as DWFile or a list of them.
 */
public class DWFileParameters extends DWParameters {
	private static final long serialVersionUID = 1L;
}
