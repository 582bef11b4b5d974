package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The context of the request the current thread serves: its id, its start, its request headers
 * and the profile of the verified token.
 */
public class DWServiceContext {

	private static final ThreadLocal<DWServiceContext> CONTEXT = ThreadLocal.withInitial(DWServiceContext::new);

	private Map<String, Object> profile;
	private Map<String, Object> requestHeader;
	private String uuid;
	private long startTime;

	private DWServiceContext() {
		clear();
	}

	public static DWServiceContext getContext() {
		return CONTEXT.get();
	}

	/**
	 * Starts a new request: a new id and start time, no headers and an empty profile.
	 */
	public void clear() {
		this.profile = new HashMap<>();
		this.requestHeader = new HashMap<>();
		this.uuid = UUID.randomUUID().toString();
		this.startTime = System.currentTimeMillis();
	}

	public Map<String, Object> getProfile() {
		return profile;
	}

	public void setProfile(Map<String, Object> profile) {
		this.profile = profile == null ? new HashMap<>() : profile;
	}

	public String getUUID() {
		return uuid;
	}

	/**
	 * Milliseconds since the request started.
	 */
	public long getDuration() {
		return System.currentTimeMillis() - startTime;
	}

	public void setRequestHeader(Map<String, Object> requestHeader) {
		this.requestHeader = requestHeader;
	}
}
