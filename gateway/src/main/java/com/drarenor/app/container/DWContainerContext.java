package com.drarenor.app.container;

import com.drarenor.app.container.restful.DWRestfulRequestInfo;
import com.drarenor.app.service.DWAllowAnonymous;
import com.drarenor.app.service.DWEai;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.app.service.restful.DWRestfulPath;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * The service registry. A service is registered under a module with its interface, whose simple
 * name is the service name, and its implementation. Only the interface's methods can be called;
 * their annotations publish them for anonymous access, restful standard paths and EAI names.
 */
@Component
public class DWContainerContext {

	private final Map<String, DWHeader> headers = new ConcurrentHashMap<>();
	private final Map<DWHeader, Object> services = new ConcurrentHashMap<>();

	public <T> void register(String moduleName, Class<T> serviceType, T service) {
		DWHeader header = new DWHeader(moduleName, serviceType.getSimpleName(), serviceType);
		headers.put(moduleName + "/" + header.getServiceName(), header);
		services.put(header, service);
	}

	public DWHeader getDWHeader(String moduleName, String serviceName) {
		return headers.get(moduleName + "/" + serviceName);
	}

	/**
	 * The service method of that name. Of several methods of that name, the first whose parameter
	 * names are all given wins, else the first one.
	 */
	public DWMethod getDWMethod(DWHeader header, String methodName, DWParameters parameters) {
		Method found = null;
		for (Method method : header.getServiceType().getMethods()) {
			if (!method.getName().equals(methodName)) {
				continue;
			}
			if (parameters.keySet().containsAll(Arrays.stream(method.getParameters()).map(Parameter::getName).collect(Collectors.toList()))) {
				return new DWMethod(method, services.get(header));
			}
			if (found == null) {
				found = method;
			}
		}
		return found == null ? null : new DWMethod(found, services.get(header));
	}

	/**
	 * The method whose restful path and verb match the request. The path variables of the match
	 * are put into the request info.
	 */
	public DWMethod getDWRestfulMethod(DWRestfulRequestInfo requestInfo, DWRequestMethod requestMethod) {
		for (DWHeader header : headers.values()) {
			for (Method method : header.getServiceType().getMethods()) {
				DWRestfulPath restfulPath = method.getAnnotation(DWRestfulPath.class);
				if (restfulPath != null && restfulPath.method() == requestMethod && matchPath(restfulPath.value(), requestInfo)) {
					return new DWMethod(method, services.get(header));
				}
			}
		}
		return null;
	}

	public DWMethod getEaiServiceMethod(String name) {
		Map.Entry<DWHeader, DWMethod> found = findEai(name, false);
		return found == null ? null : found.getValue();
	}

	public DWHeader getEaiServiceHeader(String name) {
		Map.Entry<DWHeader, DWMethod> found = findEai(name, false);
		return found == null ? null : found.getKey();
	}

	public DWMethod getEaiCallbackMethod(String name) {
		Map.Entry<DWHeader, DWMethod> found = findEai(name, true);
		return found == null ? null : found.getValue();
	}

	public DWHeader getEaiCallbackHeader(String name) {
		Map.Entry<DWHeader, DWMethod> found = findEai(name, true);
		return found == null ? null : found.getKey();
	}

	/**
	 * False for no method, as on a pattern whose locate filter is not active.
	 */
	public boolean isDWMethodAllowAnonymous(DWMethod method) {
		return method != null && method.getMethod().isAnnotationPresent(DWAllowAnonymous.class);
	}

	private Map.Entry<DWHeader, DWMethod> findEai(String name, boolean callback) {
		if (StringUtils.isEmpty(name)) {
			return null;
		}
		for (DWHeader header : headers.values()) {
			for (Method method : header.getServiceType().getMethods()) {
				DWEai eai = method.getAnnotation(DWEai.class);
				if (eai != null && name.equals(callback ? eai.callback() : eai.service())) {
					return new AbstractMap.SimpleEntry<>(header, new DWMethod(method, services.get(header)));
				}
			}
		}
		return null;
	}

	private static boolean matchPath(String pattern, DWRestfulRequestInfo requestInfo) {
		String[] patternParts = StringUtils.strip(pattern, "/").split("/");
		String[] pathParts = StringUtils.strip(requestInfo.getPath(), "/").split("/");
		if (patternParts.length != pathParts.length) {
			return false;
		}
		Map<String, Object> pathVariables = new HashMap<>();
		for (int i = 0; i < patternParts.length; i++) {
			if (patternParts[i].startsWith("{") && patternParts[i].endsWith("}")) {
				pathVariables.put(patternParts[i].substring(1, patternParts[i].length() - 1), pathParts[i]);
			} else if (!patternParts[i].equals(pathParts[i])) {
				return false;
			}
		}
		requestInfo.getPathVariables().putAll(pathVariables);
		return true;
	}
}
