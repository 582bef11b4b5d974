/*
 * Rejects request URIs that have no path segment with a 404 JSON error, and passes every other
 * request down the chain unchanged. The error body comes from StandardExceptionOutput, is
 * serialized with Gson and is written as UTF-8 bytes with a JSON content type.
 */
package com.drarenor.gateway.filter;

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

import org.springframework.http.HttpStatus;

/**
 * 針对(RPC)service uri 路徑公版驗證，
 * 若不符預期，直接回傳404 NotFound錯誤
 *
 */
public class ServiceUrlRuleFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

    	HttpServletRequest httpRequest = (HttpServletRequest) request;
    	HttpServletResponse httpResponse = (HttpServletResponse) response;
    	
        // String.split drops trailing empty strings, so a URI of / alone gives an empty array
        // while /x gives ["", "x"]. The array is never null, so the length test decides.
        String[] uriArray = httpRequest.getRequestURI().split("/");
        if (uriArray == null || uriArray.length == 0) {
        	HttpStatus httpStatus = HttpStatus.NOT_FOUND;
            Exception e = new Exception("url rule error!!");
            Map<String, Object> map = StandardExceptionOutput.getStandardErrorResult(httpStatus,
                    e);
            Gson gson = new Gson();
            String json = gson.toJson(map);
            //content-type規範
            httpResponse.setHeader("Content-Type", "application/json");
            httpResponse.setStatus(httpStatus.value());                                 
            httpResponse.getOutputStream().write(json.getBytes("UTF-8"));
            // Returning here stops the chain from running after the error body has been written.
            return;
        }
        
        chain.doFilter(request, response);

    }

    @Override
    public void destroy() {

    }

}
