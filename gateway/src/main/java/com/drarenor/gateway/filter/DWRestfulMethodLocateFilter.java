/*
 * Servlet filter that finds a REST-style service method from the request path, query parameters
 * and HTTP verb. It reads the moduleName and path attributes, which must be set before it runs,
 * and asks the container context for a match. With no match it writes a 400 JSON error and stops
 * the chain. With a match it derives the service name from the method's declaring class and stores
 * the method, header, request info, names and an empty parameter set as request attributes before
 * continuing.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWQueryStringParameters;
import com.drarenor.app.container.DWRestfulHeader;
import com.drarenor.app.container.restful.DWRestfulRequestInfo;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.gateway.filter.exceptions.DWRestfulMethodNotFoundException;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class DWRestfulMethodLocateFilter implements Filter {
	
	@Autowired
	private DWContainerContext containerContext;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		
		// The raw verb must equal a DWRequestMethod constant name; otherwise valueOf throws
		// IllegalArgumentException before any lookup.
		DWRequestMethod httpMethod = DWRequestMethod.valueOf(httpRequest.getMethod());
		String moduleName = (String) httpRequest.getAttribute("moduleName");
		String path = (String) httpRequest.getAttribute("path");
		
		DWQueryStringParameters requestParam = new DWQueryStringParameters(httpRequest);
		// Matching uses the path together with the query-parameter map.
		DWRestfulRequestInfo restfulRequestInfo = new DWRestfulRequestInfo(path, requestParam.getParameters());
		DWMethod method = containerContext.getDWRestfulMethod(restfulRequestInfo, httpMethod);
		if(method == null) {
			HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
			// Only the path goes into the error, not the verb or parameters.
			DWRestfulMethodNotFoundException e = new DWRestfulMethodNotFoundException(path);
			Map<String, Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
			String jsonFromMap = new Gson().toJson(standardErrorResult);
			httpResponse.setHeader("Content-Type", "application/json");
	        httpResponse.setStatus(httpStatus.value());
	        byte[] bytes = jsonFromMap.getBytes("UTF-8");
	        response.getOutputStream().write(bytes);
			return;
		}
		httpRequest.setAttribute("DWMethod", method);
		
		String methodName = method.getMethodName();
		// The service name is the simple name of the class declaring the resolved method, e.g. a
		// class OrderService gives "OrderService".
		Class<?> serviceType = method.getMethod().getDeclaringClass();
    	String serviceName = serviceType.getSimpleName();
        DWRestfulHeader header = new DWRestfulHeader(moduleName, serviceName, serviceType);
        httpRequest.setAttribute("DWHeader", header);
        httpRequest.setAttribute("DWRestfulRequestInfo", restfulRequestInfo);
        httpRequest.setAttribute("serviceName", serviceName);
        httpRequest.setAttribute("methodName", methodName);
        // The request body is not parsed here; downstream code gets an empty DWDefaultParameters.
        httpRequest.setAttribute("DWParameters", new DWDefaultParameters());
        
        // The original request, not a wrapper, carries the attributes onward.
        chain.doFilter(httpRequest, response);
	}

	@Override
	public void destroy() {
		
	}
}
