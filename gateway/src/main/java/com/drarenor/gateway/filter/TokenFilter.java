/*
 * Checks the token header before letting the request through, unless the isDWMethodAllowAnonymous
 * request attribute is true. The system property server.http.tokenmode chooses between IAM
 * verification and the default verifyToken call on TokenService. A signature or expiry failure
 * ends the request with 401, and any other exception ends it with 400, each with a JSON body from
 * StandardExceptionOutput. Only a passed check or an anonymous method reaches the chain.
 */
package com.drarenor.gateway.filter;

import com.drarenor.gateway.output.StandardExceptionOutput;
import com.drarenor.gateway.token.TokenService;
import com.drarenor.gateway.token.exception.DWTokenExpiredException;
import com.drarenor.gateway.token.exception.DWTokenSignatureException;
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

/**
 * Token檢查Filter
 * ## isDWMethodAllowAnonymous 使否能不帶token
 * 
 */
public class TokenFilter implements Filter {
	
	@Autowired
	private TokenService tokenService;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// The attribute must be present as a Boolean; unboxing a missing one throws before any
		// response is written.
		boolean isDWMethodAllowAnonymous = (boolean) httpRequest.getAttribute("isDWMethodAllowAnonymous");

		String token = httpRequest.getHeader("token");

		// 不允許匿名時依token模式驗證token
		if (!isDWMethodAllowAnonymous) {
			try {				
			    // If the property is unset, the default branch verifies the token as a JWT.
			    String tokenMode = System.getProperty("server.http.tokenmode", "");			    
			    // A switch on a String matches exactly and is case-sensitive, so only the value
			    // IAM selects the IAM check.
			    switch (tokenMode) {
				case "IAM":
					tokenService.verifyIamToken(token);
					break;
				default:
				    tokenService.verifyToken(token);
					break;
				}
			} catch (DWTokenSignatureException | DWTokenExpiredException e) {
				HttpStatus httpStatus = HttpStatus.UNAUTHORIZED;
				Map<String, Object> map = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
				this.generateErrorResponse(httpResponse, map, httpStatus);
				return;
			}catch (Exception e) {
				HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
				Map<String, Object> map = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
				this.generateErrorResponse(httpResponse, map, httpStatus);
				return;
			}
		}
		
		chain.doFilter(request, response);
		
	}

	@Override
	public void destroy() {

	}

	/**
	 * 針對Error格式做最後回應
	 * @param response
	 * @param standardErrorResult
	 * @param httpStatus
	 * @throws IOException
	 */
	private void generateErrorResponse(HttpServletResponse response, Map<String, Object> standardErrorResult,
			HttpStatus httpStatus) throws IOException {

		// Serializes the error map to JSON and writes it as UTF-8 with the given status and a JSON
		// content type; the chain is not called.
		Gson gson = new Gson();
		String json = gson.toJson(standardErrorResult);
		//content-type規範
		response.setHeader("Content-Type", "application/json");
		response.setStatus(httpStatus.value());
		response.getOutputStream().write(json.getBytes("UTF-8"));

	}

}
