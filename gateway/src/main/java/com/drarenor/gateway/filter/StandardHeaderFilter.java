/*
 * Adds CORS response headers to every request, clears the service context and fills it with the
 * incoming request headers, then runs the rest of the chain for every method except OPTIONS. The
 * header values come from dw-access-control.properties on the classpath, which is loaded again on
 * each request. A preflight OPTIONS request ends here with only the CORS headers and no chain
 * call. Other requests continue with the response wrapped in DWResponseWrapper.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.http.DWResponseWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 規範一律回傳Response Header中CORS中的設定
 */
public class StandardHeaderFilter implements Filter {
	
	private static final String PRE_FLIGHT_METHOD = "options";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		
	    Properties properties = new Properties();
        // If the properties file is missing, the request fails with an IOException before any
        // header is set. try-with-resources closes the stream.
        try (InputStream input = this.getClass().getClassLoader().getResourceAsStream("dw-access-control.properties")) {
            if (input == null) {
                throw new IOException("dw-access-control.properties not found!");
            }
            properties.load(input);
        }
        
        // Keys missing from the file fall back to these defaults, so an empty file gives origin *,
        // method POST, allowed header token and max age 86400 seconds.
        String accessControlAllowOrigin = properties.getProperty("Access-Control-Allow-Origin", "*");
        String accessControlAllowMethods = properties.getProperty("Access-Control-Allow-Methods", "POST");
        String accessControlAllowHeaders = properties.getProperty("Access-Control-Allow-Headers", "token");
        String accessControlMaxAge = properties.getProperty("Access-Control-Max-Age", "86400");
        
        httpResponse.addHeader("Access-Control-Allow-Origin", accessControlAllowOrigin);
		httpResponse.addHeader("Access-Control-Allow-Methods", accessControlAllowMethods);
		httpResponse.addHeader("Access-Control-Allow-Headers", accessControlAllowHeaders);
		httpResponse.addHeader("Access-Control-Max-Age", accessControlMaxAge);
		
		// clear context
		DWServiceContext.getContext().clear();
		
		// 設定客製化的request header
		setCustomRequestHeader(httpRequest);
		
		// 針對cros中會使用的預飛發送Options方法特別處理
		if (!PRE_FLIGHT_METHOD.equals(httpRequest.getMethod().toLowerCase())) {
			// 封裝HttpServletResponse
			DWResponseWrapper responseWrapper = new DWResponseWrapper(httpResponse);
			// Only non-preflight requests get here. The method is lower-cased first, so OPTIONS in
			// any letter case counts as preflight.
			chain.doFilter(request, responseWrapper);
		}
		
	}

	@Override
	public void destroy() {

	}

	/**
	 * Copies each request header name and value into a map and stores the map on the service
	 * context. For a header with several values, getHeader keeps only the first.
	 */
	private void setCustomRequestHeader(HttpServletRequest httpRequest) {

		Map<String, Object> headerMap = new HashMap<>();
		Enumeration<String> headerNames = httpRequest.getHeaderNames();

		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			String headerValue = httpRequest.getHeader(headerName);
			headerMap.put(headerName, headerValue);
		}

		DWServiceContext.getContext().setRequestHeader(headerMap);
	}

}
