/*
 * Servlet filter that turns the request body into a parameter set and resolves the service method
 * to call before passing the request on. Multipart bodies are split into text fields and uploaded
 * files, and any other body goes whole into a DWDefaultParameters. The DWHeader, moduleName and
 * serviceName request attributes must already be set when it runs. Lookup first tries RPC style,
 * with the last path segment as the method name, then REST style, with a name built from the HTTP
 * verb and the trailing segments. On success three attributes go on the wrapper and the chain
 * continues; on failure a 400 JSON error is written and the chain stops.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWFileParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWQueryStringParameters;
import com.drarenor.app.container.exceptions.DWMethodNotFoundException;
import com.drarenor.app.service.DWFile;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

public class DWMethodLocateFilter implements Filter {
	
	@Autowired
	private DWContainerContext containerContext;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// Parts and body are read through this wrapper, and it is the wrapper, not the original
		// request, that goes down the chain with the attributes set at the end.
		DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
		
		// Kept only for multipart bodies; the else branch swaps in DWDefaultParameters, and a GET
		// falling to REST lookup swaps in query-string parameters.
		DWParameters parameters = new DWFileParameters();
		Optional<String> contentTypeOptional = Optional.ofNullable(httpRequest.getContentType());
		// A missing Content-Type becomes "", so the multipart test fails and the raw-body branch
		// runs.
		String contentType = contentTypeOptional.orElse("").toLowerCase();
		// Uses contains rather than equals so trailing parameters still match, e.g.
		// "multipart/form-data; boundary=xyz".
		if(contentType.contains(MediaType.MULTIPART_FORM_DATA.toString().toLowerCase())) {
			try {
				Collection<Part> parts = requestWrapper.getParts();
			    Map<String, List<DWFile>> fileMap = new HashMap<String, List<DWFile>>();
			    for(Part part : parts) {
					String parameterName = part.getName();
					String fileName = part.getSubmittedFileName();
					InputStream inputStream = part.getInputStream();
					// A part with a non-blank submitted file name is a file and keeps its stream
					// unread; any other part is a form field read fully as UTF-8 text.
					if(!StringUtils.isBlank(fileName)) {
						// Groups parts by field name, so two files sent as "docs" end up in one
						// list of two.
						List<DWFile> files = fileMap.getOrDefault(parameterName, new ArrayList<DWFile>());
						DWFile uploadFile = new DWFile();
						uploadFile.setFileName(fileName);
						uploadFile.setInputStream(inputStream);
						files.add(uploadFile);
						fileMap.put(parameterName, files);
					} else {
						StringWriter stringWriter = new StringWriter();
				        IOUtils.copy(inputStream, stringWriter, StandardCharsets.UTF_8);
				        String value = stringWriter.toString();
				        parameters.put(parameterName, value);
					}
			    }
			    for(Map.Entry<String, List<DWFile>> entry : fileMap.entrySet()) {
			    	String key = entry.getKey();
					List<DWFile> value = entry.getValue();
					// One file is stored bare and several as a list, so consumers may get either a
					// DWFile or a List<DWFile> for a key.
					if(value.size() == 1) {
						parameters.put(key, value.get(0));
					} else {
						parameters.put(key, value);
					}
			    }
			} catch (Exception e) {
				// Any failure while reading parts becomes a 400 JSON error, and returning here
				// skips the rest of the chain.
				HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
				Map<String, Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
				String jsonFromMap = new Gson().toJson(standardErrorResult);

				httpResponse.setHeader("Content-Type", "application/json");
				httpResponse.setStatus(httpStatus.value());
				byte[] bytes = jsonFromMap.getBytes("UTF-8");
				response.getOutputStream().write(bytes);
				return;
			}
		} else {
			// Non-multipart bodies are decoded as UTF-8 and handed whole to DWDefaultParameters.
			String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
			parameters = new DWDefaultParameters(body);
		}
		
		//get DWHeader
		DWHeader header = (DWHeader) httpRequest.getAttribute("DWHeader");
		String moduleName = (String) httpRequest.getAttribute("moduleName");
		String serviceName = (String) httpRequest.getAttribute("serviceName");
		String methodName = "";
		DWMethod method = null;

		String httpMethod = httpRequest.getMethod().toLowerCase();
		// The leading slash yields an empty first element: "/a/b/c/d/e" splits into "", "a", "b",
		// "c", "d", "e", length 6, with "e" at index 5.
		String[] uriParts = httpRequest.getRequestURI().split("/");
		// RPC lookup applies only to POST with exactly five path segments.
		if (uriParts.length == 6 && "post".equalsIgnoreCase(httpMethod)) {
			methodName = uriParts[5];
			method = containerContext.getDWMethod(header, methodName, parameters);
		} 
		
		//if method is not found, we consider that the request is a restful request.
		if (method == null && uriParts.length >= 5) {
			// REST fallback, reached when RPC lookup was skipped or found nothing; the name starts
			// with the lowercased verb.
			methodName = httpMethod;
			if (uriParts.length > 5) {
                // Each segment after the fourth is appended with its first letter upper-cased,
                // e.g. GET /a/b/c/d/items/all gives "getItemsAll".
                String[] subResourceArray = Arrays.copyOfRange(uriParts, 5, uriParts.length);
                for (String subResource : subResourceArray) {
                    methodName += (subResource.substring(0, 1).toUpperCase() + subResource.substring(1));
                }
			}
            // For GET the body-derived parameters are dropped in favour of the query string.
            if ("get".equalsIgnoreCase(httpMethod)) {
            		parameters= new DWQueryStringParameters(httpRequest);
            }
			method = containerContext.getDWMethod(header, methodName, parameters);
		} 
		
		// Still null when both lookups miss or the path has fewer than four segments.
		if(method == null) {
			HttpStatus httpStatus = HttpStatus.BAD_REQUEST;
			// The exception carries the names and parameters that were tried, for the error body.
			DWMethodNotFoundException e = new DWMethodNotFoundException(moduleName, serviceName, methodName, parameters);
			Map<String, Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
			String jsonFromMap = new Gson().toJson(standardErrorResult);
			
			httpResponse.setHeader("Content-Type", "application/json");
            httpResponse.setStatus(httpStatus.value());
            byte[] bytes = jsonFromMap.getBytes("UTF-8");
            response.getOutputStream().write(bytes);
            return;
		}
		
		requestWrapper.setAttribute("methodName", methodName);
		requestWrapper.setAttribute("DWMethod", method);
		requestWrapper.setAttribute("DWParameters", parameters);
		// Passes the wrapper, so later filters and handlers see the attributes above.
		chain.doFilter(requestWrapper, response);
	}

	@Override
	public void destroy() {
	}
}
