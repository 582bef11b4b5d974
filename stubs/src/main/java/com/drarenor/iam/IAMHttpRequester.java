package com.drarenor.iam;

import org.apache.http.client.config.RequestConfig;

/**
 * Stand-in for the IAM client library, which is not served here: only the member the gateway
 * calls. The request model it hands out is the HTTP request configuration (timeouts) that
 * {@link HttpConnectionManager} builds its client from.
 */
public class IAMHttpRequester {

	private static final int TIMEOUT_MILLIS = 5000;

	private static final RequestConfig REQUEST_MODEL = RequestConfig.custom()
			.setConnectTimeout(TIMEOUT_MILLIS)
			.setConnectionRequestTimeout(TIMEOUT_MILLIS)
			.setSocketTimeout(TIMEOUT_MILLIS)
			.build();

	public static RequestConfig getHttpRequestModel() {
		return REQUEST_MODEL;
	}
}
