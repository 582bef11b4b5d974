package com.drarenor.app.service.restful;

/**
 * The HTTP verbs, named as requests carry them.
 */
public enum DWRequestMethod {
	GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
}
