/*
 * Buffers the downstream output by wrapping the response, then rewrites that output into the
 * standard result shape from StandardOutput and writes it with an explicit content length. Error
 * responses, flagged by the isError request attribute, pass through unchanged. A JSON object
 * marked isDWtokenBean is first turned into a data-plus-token object using the injected
 * TokenService. Other JSON objects, JSON arrays and plain text are each standardized as they are.
 */
package com.drarenor.gateway.filter;

import com.drarenor.gateway.http.DWResponseWrapper;
import com.drarenor.gateway.output.StandardOutput;
import com.drarenor.gateway.token.JwtTokenBean;
import com.drarenor.gateway.token.TokenService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 微服務統一response格式
 * 
 *
 */
@Deprecated
public class StandardResultFilter implements Filter {

	/**
	 * Injected by Spring and used only to generate the token in the isDWtokenBean branch.
	 */
	@Autowired
	private TokenService tokenService;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		// 封裝HttpServletResponse
		DWResponseWrapper responseWrapper = new DWResponseWrapper(response);

		chain.doFilter(request, responseWrapper);

		// 原始Response回傳內容
		String originResult = new String(responseWrapper.getContent(), "UTF-8");
		String publicResult;

		// 若遭遇Error直接往外回傳
		Object isError = request.getAttribute("isError");
		// When present, the attribute must hold a Boolean, or the cast fails.
		if (isError != null && ((Boolean) isError).booleanValue()) {
			response.getOutputStream().write(originResult.getBytes("UTF-8"));
			return;
		}

		// Result to Map
		Map<String, Object> result = null;
        if (isValidJSON(originResult)) {
            if (isJSONObject(originResult)) {
                JSONObject jsonObject = new JSONObject(originResult);               
                // profile and result go into a JwtTokenBean. For example,
                // {"isDWtokenBean":true,"profile":{...},"result":5} becomes
                // {"data":5,"token":"..."} before it is standardized.
                if (jsonObject.optBoolean("isDWtokenBean", false)) {
                    Map<String, Object> profileMap = jsonObject.getJSONObject("profile").toMap();
                    Object data = jsonObject.get("result");
                    JwtTokenBean<Object> jwtTokenBean = new JwtTokenBean<>(profileMap, data);      
                    String token = tokenService.generateToken(jwtTokenBean);
                    JSONObject jo = new JSONObject();
                    jo.put("data", data);
                    jo.put("token", token);
                    originResult = jo.toString();    
                }
                result = StandardOutput.getStandardResult(new JSONObject(originResult).toMap());
            } else {
                // Valid JSON that is not an object must be an array, which Gson reads as a list of
                // maps.
                Type listType = new TypeToken<List<Map<String, Object>>>(){}.getType();
                List<Map<String, Object>> list = new Gson().fromJson(originResult, listType);
                result = StandardOutput.getStandardResult(list);   
            }         
        } else {
            // Text that is not JSON, including an empty body, is standardized as a plain string.
            result = StandardOutput.getStandardResult(originResult);
        }	
			
		// Result to JSON
		Gson gson = new Gson();			
		publicResult = gson.toJson(result);
		
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// 設定CONTENT_LENGTH
		long contentLength = publicResult.getBytes("UTF-8").length; 
		// The length counts UTF-8 bytes, not characters, so multibyte text gets a correct
		// Content-Length.
		httpResponse.setContentLengthLong(contentLength);
		httpResponse.getOutputStream().write(publicResult.getBytes("UTF-8"));
		

	}

	@Override
	public void destroy() {

	}
	
	/**
	 * Returns true if the text parses as a JSON object or, failing that, as a JSON array.
	 */
	private boolean isValidJSON(String jsonString) {
        try {
            new JSONObject(jsonString);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonString);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
	
	private boolean isJSONObject(String jsonString) {
        try {
            new JSONObject(jsonString);
        } catch (JSONException ex) {
            return false;
        }
        return true;
    }

}
