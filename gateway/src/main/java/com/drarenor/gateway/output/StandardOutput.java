/*
 * Builds the response map shared by success and error replies. It holds the status and reason
 * phrase, the response body, and the profile, UUID and duration read from the current
 * DWServiceContext. The protected overload starts from the success map with an empty response,
 * then lays the error entries and the given status over it.
 */
package com.drarenor.gateway.output;

import com.drarenor.app.service.DWServiceContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;

public class StandardOutput {
	/**
	 * Get unified error result(message structure)
	 * 
	 * @param error error info.ex. error type, error message, error instructors, and debuginfo.
	 */
	protected static Map<String, Object> getStandardResult(HttpStatus status, Map<String, Object> error) {
		Map<String, Object> result = StandardOutput.getStandardResult("");
		// The status puts follow putAll, so any status keys in the error map lose to the given
		// HttpStatus. The response entry stays an empty string.
		result.putAll(error);
		result.put("status", status.value());
		result.put("statusDescription", status.getReasonPhrase());
		return result;
	}

	public static Map<String, Object> getStandardResult(Object response) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		
		// The context is read on every call. Null profile or UUID values become empty strings, so
		// each key is always present.
		Object profile = DWServiceContext.getContext().getProfile();
		Object uuid = DWServiceContext.getContext().getUUID();
		long duration = DWServiceContext.getContext().getDuration();
		
		// The result defaults to 200 OK, and the error overload overwrites both of these entries.
		result.put("status", HttpStatus.OK.value());
		result.put("statusDescription", HttpStatus.OK.getReasonPhrase());
		result.put("response", response==null?"":response);
		result.put("profile", profile==null?"":profile);
		result.put("uuid", uuid==null?"":uuid);
		result.put("duration", duration);
		return result;
	}
}
