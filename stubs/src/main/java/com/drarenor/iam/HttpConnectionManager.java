package com.drarenor.iam;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Stand-in for the IAM client library, which is not served here: only the member the gateway
 * calls. One pooled client is built per request model and shared, since callers never close it.
 */
public class HttpConnectionManager {

	private static final Map<RequestConfig, CloseableHttpClient> CLIENTS = new ConcurrentHashMap<>();

	public static CloseableHttpClient getHttpClient(RequestConfig requestModel) {
		return CLIENTS.computeIfAbsent(requestModel,
				model -> HttpClients.custom().setDefaultRequestConfig(model).build());
	}
}
