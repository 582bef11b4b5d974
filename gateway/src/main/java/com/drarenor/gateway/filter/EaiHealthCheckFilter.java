/*
 * Servlet filter that lets a request through only when it carries a digi-host or digi-service
 * header. Any other request is answered at once with status 200, JSON content type, version and
 * code headers, and an empty body, so later filters never run for it.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.module.utils.DWResourceUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;

public class EaiHealthCheckFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
        
		// Names are matched whatever their case, as HTTP header names are.
		Set<String> headerNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		headerNames.addAll(Collections.list(httpRequest.getHeaderNames()));
		if (headerNames.contains("digi-host") || headerNames.contains("digi-service")) {
			chain.doFilter(request, response);
		} else {
			// eai.properties is loaded on every such request; without a host.ver entry the version
			// header falls back to "1.0.0".
			Properties properties = DWResourceUtils.getProperties("eai.properties");
			HttpStatus httpStatus = HttpStatus.OK;
			httpResponse.setHeader("Content-Type", "application/json");
			httpResponse.setHeader("digi-srvver", properties.getProperty("host.ver", "1.0.0"));
			httpResponse.setHeader("digi-srvcode", "000");
			httpResponse.setStatus(httpStatus.value());
			// The body is empty even though the content type says JSON; only the headers and
			// status carry the reply.
			byte[] bytes = "".getBytes();
			response.getOutputStream().write(bytes);
		}
	}

	@Override
	public void destroy() {

	}
}
