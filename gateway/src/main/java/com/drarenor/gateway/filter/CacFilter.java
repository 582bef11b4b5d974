/*
 * For requests whose method is not anonymous, asks a remote authorization service over HTTP GET
 * whether the current tenant and user may use the application named by the appName system
 * property. The chain only continues when the answer is a 200 JSON object with isSuccess true. It
 * reads the anonymous flag that AllowAnonymousFilter leaves on the request, the tenant and user
 * from the DWServiceContext profile, and the service base URL from dw-iam.properties. Each refusal
 * is written as a 401 JSON error whose code (10902 to 10905) tells which check failed.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.resource.DWResourceBundle;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.drarenor.iam.HttpConnectionManager;
import com.drarenor.iam.IAMHttpRequester;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;

public class CacFilter extends DWResourceBundle implements Filter {

    /**
     * Placeholders are filled by plain string replacement; with tenant t1, user u1 and appName app
     * the path becomes /api/cac/v4/authorizations/tenants/t1/users/u1/goods/app.
     */
    private static final String ORIGINAL_CAC_AUTHORIZATION_PATH = "/api/cac/v4/authorizations/tenants/{tenantId}/users/{userId}/goods/{goodsCode}";

    private static final String UNAUTHORIZED_MESSAGE = "CAC Unauthorized";
    private static final String UNEXPECTED_MESSAGE = "unexpected response";
    private static final String NO_CONTENT_MESSAGE = "no content";
    /**
     * Appended directly after the error text with no separator, for example "CAC
     * Unauthorized(tenantId: t1, userId: u1, appName: app) - CAC Status: 200".
     */
    private static final String BASE_MESSAGE = "(tenantId: %s, userId: %s, appName: %s) - CAC Status: %s";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        // Unboxing needs AllowAnonymousFilter to have set this attribute first; a missing
        // attribute throws NullPointerException here.
        boolean isDWMethodAllowAnonymous = (Boolean) httpRequest.getAttribute("isDWMethodAllowAnonymous");

        if (!isDWMethodAllowAnonymous) {
            CloseableHttpClient closeableHttpClient = HttpConnectionManager.getHttpClient(IAMHttpRequester.getHttpRequestModel());

            // Missing profile keys fall back to empty strings, which leaves empty segments in the
            // path.
            Map<String, Object> profile = DWServiceContext.getContext().getProfile();
            String tenantId = (String) profile.getOrDefault("tenantId", "");
            String userId = (String) profile.getOrDefault("userId", "");
            // String.replace throws on a null replacement, so the appName system property must be
            // set for this branch.
            String appName = System.getProperty("appName");

            String path = ORIGINAL_CAC_AUTHORIZATION_PATH;
            path = path.replace("{tenantId}", tenantId)
                    .replace("{userId}", userId)
                    .replace("{goodsCode}", appName);

            // The properties file is loaded again on every checked request; if it is not on the
            // classpath the stream is null and load throws.
            Properties properties = new Properties();
            try (InputStream input = CacFilter.class.getClassLoader()
                    .getResourceAsStream("dw-iam.properties")) {
                properties.load(input);
            }

            String url = (String) properties.getOrDefault("cac.url", "") + path;
            HttpGet httpGet = new HttpGet(url);

            try (CloseableHttpResponse cacResponse = closeableHttpClient.execute(httpGet)) {
                int statusCode = cacResponse.getStatusLine().getStatusCode();
                // The body is read before the status is checked so both branches can inspect it;
                // on a read failure or empty entity a fallback text comes back instead, which with
                // the default texts is not a JSON object.
                String content = getResponseBody(cacResponse);

                // A 200 passes only when the body is a JSON object whose isSuccess is true;
                // otherwise the code is 10902 (not a JSON object) or 10903 (not successful).
                if (statusCode == 200) {
                    if (!isJSONObjectValid(content)) {
                        String unexpectedMessage = DWResourceBundle.getStringOrDefault("cac.unexpectedMessage", UNEXPECTED_MESSAGE);

                        generateErroResponse(httpResponse, "10902", unexpectedMessage, statusCode);

                        return;
                    }

                    JSONObject jo = new JSONObject(content);

                    // A missing isSuccess key counts as false and is treated as a denial.
                    Boolean isSuccess = jo.optBoolean("isSuccess", false);

                    if (!isSuccess) {
                        String unauthorizedMessage = DWResourceBundle.getStringOrDefault("cac.unauthorizedMessage", UNAUTHORIZED_MESSAGE);

                        generateErroResponse(httpResponse, "10903", unauthorizedMessage, statusCode);

                        return;
                    }
                } else {
                    // For any other status the service's own "message" is reused when the body is
                    // a JSON object (code 10905); otherwise the unexpected-response text is sent
                    // (code 10904).
                    String unexpectedMessage = DWResourceBundle.getStringOrDefault("cac.unexpectedMessage", UNEXPECTED_MESSAGE);

                    if (!isJSONObjectValid(content)) {
                        generateErroResponse(httpResponse, "10904", unexpectedMessage, statusCode);

                        return;
                    }

                    JSONObject jo = new JSONObject(content);
                    String message = jo.optString("message", unexpectedMessage);

                    generateErroResponse(httpResponse, "10905", message, statusCode);

                    return;
                }
            }
        }

        // Reached only for anonymous methods or a 200 answer with isSuccess true.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }

    /**
     * Every error from this filter goes out as 401, whatever status the authorization service
     * gave; that status appears only inside the message text.
     */
    private void generateErroResponse(HttpServletResponse response, String errorCode, String message, int cacStatus) throws IOException {
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        String tenantId = (String) profile.getOrDefault("tenantId", "");
        String userId = (String) profile.getOrDefault("userId", "");
        String appName = System.getProperty("appName");

        String baseMessage = String.format(BASE_MESSAGE, tenantId, userId, appName, String.valueOf(cacStatus));

        message = message + baseMessage;

        HttpStatus httpStatus = HttpStatus.UNAUTHORIZED;
        DWException e =new DWException(errorCode, message);

        Map<String, Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(httpStatus, e);
        String jsonFromMap = new Gson().toJson(standardErrorResult);

        response.setHeader("Content-Type", "application/json");
        response.setStatus(httpStatus.value());
        response.getOutputStream().write(jsonFromMap.getBytes());
    }

    /**
     * Lines are joined without their line breaks, and any exception while reading is caught and
     * replaced by the unexpected-response text.
     */
    private String getResponseBody(CloseableHttpResponse response) {
        try {
            StringBuffer stringBuffer;
            try (InputStream inputStream = response.getEntity().getContent()) {
                if (inputStream == null) {
                    return DWResourceBundle.getStringOrDefault("cac.noContentMessage", NO_CONTENT_MESSAGE);
                }

                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    stringBuffer = new StringBuffer("");
                    String tempLine = "";

                    while ((tempLine = bufferedReader.readLine()) != null) {
                        stringBuffer.append(tempLine);
                    }
                }
            }
            return stringBuffer.toString();
        } catch (Exception e) {
            return DWResourceBundle.getStringOrDefault("cac.unexpectedMessage", UNEXPECTED_MESSAGE);
        }
    }

    /**
     * Parses only to test the text; the result is discarded and the caller parses it again.
     */
    private boolean isJSONObjectValid(String json) {
        try {
            new JSONObject(json);
        } catch(Exception ex) {
            return false;
        }

        return true;
    }
}
