/*
 * Checks that a request URI under /restful/standard names a module, and splits it into a module
 * name and the remaining path. On a match it stores both as request attributes and continues the
 * chain. Otherwise the chain stops and a 404 is written with a JSON error body built by
 * StandardExceptionOutput.
 */
package com.drarenor.gateway.filter;

import com.drarenor.gateway.output.StandardExceptionOutput;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Arrays;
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
 * 針對restful standard uri 路徑公版驗證，
 * 若不符預期，直接回傳404 NotFound錯誤
 *
 */
public class RestfulUrlRuleFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        
        // replace removes every occurrence of the prefix, and the leading slash leaves an empty
        // first element, so /restful/standard/mod/a/b becomes ["", "mod", "a", "b"].
        String[] uriArray = httpRequest.getRequestURI()
                .replace("/restful/standard", "").split("/");

        // Two or more elements means a module segment exists; /restful/standard alone splits to
        // [""] and gets the 404.
        if (uriArray != null && uriArray.length >= 2) {
            //STD URI = /restful/standard/{moduleName}/path1/path2/../pathN
            String moduleName = uriArray[1];
            // Everything after the module is joined again with slashes, so the example gives path
            // a/b, and only a module gives an empty path.
            String path = String.join("/", Arrays.copyOfRange(uriArray,
                    2, uriArray.length));

            httpRequest.setAttribute("moduleName", moduleName);
            httpRequest.setAttribute("path", path);
            chain.doFilter(request, response);
        }
        else {
            HttpStatus httpStatus = HttpStatus.NOT_FOUND;
            Exception e = new Exception("url rule error!!");
            Map<String, Object> map = StandardExceptionOutput.getStandardErrorResult(httpStatus,
                    e);
            Gson gson = new Gson();
            String json = gson.toJson(map);
            httpResponse.setHeader("Content-Type", "application/json");
            httpResponse.setStatus(httpStatus.value());                                 
            httpResponse.getOutputStream().write(json.getBytes("UTF-8"));
        }
    }

    @Override
    public void destroy() {

    }

}
