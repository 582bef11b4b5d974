/*
 * Finds the EAI callback method named by the "digi-callback-callback" header and answers 400 with
 * a JSON error when none is registered. Otherwise it publishes the method, its header, the module,
 * service and method names and an empty parameter set as request attributes for later filters such
 * as AllowAnonymousFilter. It then passes on a wrapped request whose "token" header is taken from
 * "digi-callback-token", so later filters see the callback token under the usual name.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.filter.exceptions.DWEaiMethodNotFoundException;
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
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class DWEaiCallbackMethodLocateFilter implements Filter {

    @Autowired
    private DWContainerContext containerContext;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // clear context
        DWServiceContext.getContext().clear();

        // A missing header becomes an empty string, so neither the lookup nor the error message
        // ever gets null.
        String callback = StringUtils.defaultString(httpRequest.getHeader("digi-callback-callback"));
        String token = httpRequest.getHeader("digi-callback-token");

        DWMethod method = containerContext.getEaiCallbackMethod(callback);

        if (method == null) {
            HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
            DWEaiMethodNotFoundException e = new DWEaiMethodNotFoundException(callback);
            Map<String, Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
            String jsonFromMap = (new Gson()).toJson(standardErrorResult);

            httpResponse.setHeader("Content-Type", "application/json");
            httpResponse.setStatus(httpStatus.value());
            response.getOutputStream().write(jsonFromMap.getBytes("UTF-8"));

            return;
        }

        // Attributes are set on the original request; the wrapper below delegates attribute reads
        // to it, so later filters still see them.
        httpRequest.setAttribute("DWMethod", method);

        DWHeader eaiHeader = containerContext.getEaiCallbackHeader(callback);

        httpRequest.setAttribute("DWHeader", eaiHeader);

        httpRequest.setAttribute("moduleName", eaiHeader.getModuleName());
        httpRequest.setAttribute("serviceName", eaiHeader.getServiceName());
        httpRequest.setAttribute("methodName", method.getMethodName());
        // On this path the parameters attribute is always a new, empty DWDefaultParameters.
        httpRequest.setAttribute("DWParameters", new DWDefaultParameters());

        // The anonymous class's token field shadows the local token. setToken is called on the
        // creation expression itself, which lets it hand back the wrapper. When the callback token
        // header is absent the field stays null and the original "token" header is returned.
        HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(httpRequest) {
            private String token;
            @Override
            public String getHeader(String name) {
                if ("token".equals(name) && token != null) {
                    return token;
                }

                return super.getHeader(name);
            }

            private HttpServletRequestWrapper setToken(String token) {
                this.token = token;

                return this;
            }
        }.setToken(token);

        chain.doFilter(requestWrapper, response);
    }

    @Override
    public void destroy() {

    }
}
