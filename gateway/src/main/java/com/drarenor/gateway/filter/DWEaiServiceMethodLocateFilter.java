/*
 * Resolves the EAI service method from the "name" field of the JSON in the "digi-service" header
 * and answers 400 with a JSON error when no method is registered under that name. On success it
 * records the method, its header, the module, service and method names and an empty parameter set
 * as request attributes. It then continues with a wrapper that reports the "digi-token" header as
 * "token" for later filters such as AllowAnonymousFilter.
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

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class DWEaiServiceMethodLocateFilter implements Filter {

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

        String digiService = httpRequest.getHeader("digi-service");
        // A missing "digi-service" header or "name" key gives an empty name and the 400 response
        // below; a value that is not a JSON object throws here.
        JSONObject digiServiceJo = new JSONObject(digiService == null ? "{}" : digiService);

        // optString turns a non-string name into its text form before the lookup.
        String name = digiServiceJo.optString("name");

        DWMethod method = containerContext.getEaiServiceMethod(name);

        if (method == null) {
            HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
            DWEaiMethodNotFoundException e = new DWEaiMethodNotFoundException(name);
            Map<String, Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
            String jsonFromMap = (new Gson()).toJson(standardErrorResult);

            httpResponse.setHeader("Content-Type", "application/json");
            httpResponse.setStatus(httpStatus.value());
            response.getOutputStream().write(jsonFromMap.getBytes("UTF-8"));

            return;
        }

        // Set on the original request, which the wrapper delegates attribute reads to, so these
        // stay visible downstream.
        httpRequest.setAttribute("DWMethod", method);

        // getModuleName is called on the result without a check, so a registered method needs a
        // header registered under the same name.
        DWHeader eaiHeader = containerContext.getEaiServiceHeader(name);

        httpRequest.setAttribute("DWHeader", eaiHeader);

        httpRequest.setAttribute("moduleName", eaiHeader.getModuleName());
        httpRequest.setAttribute("serviceName", eaiHeader.getServiceName());
        httpRequest.setAttribute("methodName", method.getMethodName());
        // Parameters are not read from the body here; this path always starts with an empty
        // DWDefaultParameters.
        httpRequest.setAttribute("DWParameters", new DWDefaultParameters());

        // Only the "token" name is remapped. When "digi-token" is present it wins over any real
        // "token" header, otherwise the original value is returned. The check runs on every call.
        HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(httpRequest) {
            @Override
            public String getHeader(String name) {
                if ("token".equals(name)) {
                    String value = httpRequest.getHeader("digi-token");

                    if (value != null) {
                        return value;
                    }
                }

                return super.getHeader(name);
            }
        };

        chain.doFilter(requestWrapper, response);
    }

    @Override
    public void destroy() {

    }
}
