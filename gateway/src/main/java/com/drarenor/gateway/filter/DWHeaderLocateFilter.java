/*
 * Works out the module and service a request targets from its URI path and looks up the matching
 * DWHeader, answering 400 with a JSON error when none is found. On success it stores the module
 * name, service name and header as request attributes for later filters and passes the request on
 * unchanged.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.exceptions.DWHeaderNotFoundException;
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

public class DWHeaderLocateFilter implements Filter{

    @Autowired
    private DWContainerContext containerContext;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        DWHeader header = null;
        String moduleName = "";
        String serviceName = "";

        //判斷 method
        String httpMethod = httpRequest.getMethod().toLowerCase();
        // The leading slash makes the first element empty: /a/b/mod/svc/op splits into 6 parts,
        // with mod at index 3 and svc at index 4.
        String[] uriParts = httpRequest.getRequestURI().split("/");

        // Only a POST with exactly six parts uses the fourth path segment directly as the service
        // name.
        if ((uriParts.length == 6) && ("post".equals(httpMethod))) {
            moduleName = uriParts[3];
            serviceName = uriParts[4];
            header = this.containerContext.getDWHeader(moduleName, serviceName);
        }

        // This fallback also runs when the direct lookup fails: the fourth segment is capitalised
        // and wrapped, so /a/b/mod/users gives service IUsersService in module mod.
        if (header == null) {
            if (uriParts.length >= 5) {
                moduleName = uriParts[3];
                String resource = uriParts[4];
                resource = resource.substring(0, 1).toUpperCase() + resource.substring(1);
                serviceName = "I" + resource + "Service";
            }

            // With fewer than five parts both names stay empty and the lookup runs with empty
            // strings.
            header = this.containerContext.getDWHeader(moduleName, serviceName);
        }

        if (header == null) {
            HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
            DWHeaderNotFoundException e = new DWHeaderNotFoundException(moduleName, serviceName);
            Map<String, Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
            String jsonFromMap = (new Gson()).toJson(standardErrorResult);

            httpResponse.setHeader("Content-Type", "application/json");
            httpResponse.setStatus(httpStatus.value());
            response.getOutputStream().write(jsonFromMap.getBytes("UTF-8"));

            return;
        }

        httpRequest.setAttribute("moduleName", moduleName);
        httpRequest.setAttribute("serviceName", serviceName);

        httpRequest.setAttribute("DWHeader", header);

        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }
}
