package com.drarenor.gateway.controller;

import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.restful.DWRestfulRequestInfo;
import com.drarenor.gateway.output.StandardOutput;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Where the filters send a request once they have located its method: the method runs on its
 * service with its arguments bound by parameter name, and its result goes out as the standard
 * output. What the service throws goes on to the exception handler.
 */
@RestController
public class DWServiceController {

	private final Gson gson = new Gson();

	@RequestMapping({"/restful/service/*/*/*", "/restful/standard/**", "/eai", "/eai/callback"})
	public Map<String, Object> invoke(HttpServletRequest request) throws Throwable {
		DWMethod method = (DWMethod) request.getAttribute("DWMethod");
		Map<String, Object> values = new HashMap<>((DWParameters) request.getAttribute("DWParameters"));
		DWRestfulRequestInfo restfulRequestInfo = (DWRestfulRequestInfo) request.getAttribute("DWRestfulRequestInfo");
		if (restfulRequestInfo != null) {
			values.putAll(restfulRequestInfo.getParameters());
			values.putAll(restfulRequestInfo.getPathVariables());
		}

		Parameter[] parameters = method.getMethod().getParameters();
		Object[] arguments = new Object[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			Object value = values.get(parameters[i].getName());
			// One value for a list parameter, such as one uploaded file, is a list of one.
			if (value != null && List.class.isAssignableFrom(parameters[i].getType()) && !(value instanceof List)) {
				value = List.of(value);
			}
			// A value of another type, such as a number for a string or a map for an object, is
			// converted through its JSON form.
			boolean usableAsIs = value == null || parameters[i].getType().isInstance(value);
			arguments[i] = usableAsIs ? value : gson.fromJson(gson.toJsonTree(value), parameters[i].getParameterizedType());
		}

		try {
			return StandardOutput.getStandardResult(method.getMethod().invoke(method.getService(), arguments));
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
