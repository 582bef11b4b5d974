/*
 * Rewrites where the request says it points, so that later filters and the servlet see a standard
 * service path built from three request attributes. It reads moduleName, serviceName and
 * methodName and wraps the request. The wrapper's URL, URI and servlet path all read
 * /restful/service/{module}/{service}/{method}, and the wrapper is passed down the chain with the
 * response left untouched.
 */
package com.drarenor.gateway.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 把URL SSO到固定格式达成Standardization
 * 
 */
public class RequestStandardizationFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;

		final String moduleName = (String) httpRequest.getAttribute("moduleName");
		final String serviceName = (String) httpRequest.getAttribute("serviceName");
		final String methodName = (String) httpRequest.getAttribute("methodName");
		final String url = httpRequest.getRequestURL().toString();
		final String uri = httpRequest.getRequestURI();
		final String ipPort = url.replace(uri, "");

		// request sso to another uri
		HttpServletRequestWrapper forwardRequestWrapper = new HttpServletRequestWrapper(httpRequest) {
			@Override
			public StringBuffer getRequestURL() {
				return new StringBuffer(ipPort + "/restful/service/" + moduleName + "/" + serviceName + "/" + methodName);
			}

			@Override
			public String getRequestURI() {
				return "/restful/service/" + moduleName + "/" + serviceName + "/" + methodName;
			}

			@Override
			public String getServletPath() {
				return "/restful/service/" + moduleName + "/" + serviceName + "/" + methodName;
			}
		};

		chain.doFilter(forwardRequestWrapper, response);

	}

	@Override
	public void destroy() {
	}

}
