/*
 * Rejects a request with a 400 JSON error when its target method does not allow anonymous calls
 * and no non-empty "token" header is present; otherwise it stores the anonymous flag on the
 * request and passes it on. The method, its names and its parameters come from request attributes
 * that a locating filter, such as the EAI locate filters, sets earlier in the chain. The flag it
 * stores is read later by CacFilter, so this filter has to sit between them.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.exceptions.DWMethodNotAllowAnonymousException;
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

public class AllowAnonymousFilter implements Filter {

    @Autowired
    private DWContainerContext containerContext;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Behind the EAI locate filters this call goes through their request wrappers, so it
        // yields the digi-callback-token or digi-token value when one is sent.
        String token = httpRequest.getHeader("token");
        DWMethod method = (DWMethod) httpRequest.getAttribute("DWMethod");
        String moduleName = (String) httpRequest.getAttribute("moduleName");
        String serviceName = (String) httpRequest.getAttribute("serviceName");
        String methodName = (String) httpRequest.getAttribute("methodName");
        DWParameters parameters = (DWParameters) httpRequest.getAttribute("DWParameters");

        boolean isDWMethodAllowAnonymous = containerContext.isDWMethodAllowAnonymous(method);

        // A token is only demanded for non-anonymous methods, and an empty string counts the same
        // as a missing header.
        if (!isDWMethodAllowAnonymous && (token == null || token.isEmpty())) {
            DWMethodNotAllowAnonymousException e = new DWMethodNotAllowAnonymousException(
                    moduleName,
                    serviceName,
                    methodName,
                    parameters
            );

            HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
            Map<String, Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
            String jsonFromMap = (new Gson()).toJson(standardErrorResult);

            httpResponse.setHeader("Content-Type", "application/json");
            httpResponse.setStatus(httpStatus.value());
            response.getOutputStream().write(jsonFromMap.getBytes("UTF-8"));

            return;
        }

        // Stored only on the pass path, as a Boolean, because CacFilter unboxes it and a missing
        // attribute would throw there.
        httpRequest.setAttribute("isDWMethodAllowAnonymous", isDWMethodAllowAnonymous);

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }
}
