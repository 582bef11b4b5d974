package com.drarenor.gateway.token;

import java.util.Map;

/**
 * What a token carries: the caller's profile (such as tenantId and userId) and a piece of data.
 */
public class JwtTokenBean<T> {

	private final Map<String, Object> profile;
	private final T data;

	public JwtTokenBean(Map<String, Object> profile, T data) {
		this.profile = profile;
		this.data = data;
	}

	public Map<String, Object> getProfile() {
		return profile;
	}

	public T getData() {
		return data;
	}
}
