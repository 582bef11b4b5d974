/*
 * Checks and issues the caller tokens that the gateway's filters use. generateToken signs a
 * profile and a data payload into an expiring JWT. verifyToken checks that signature and expiry
 * locally, while verifyIamToken asks a remote IAM endpoint instead. Both verifiers store the
 * resulting profile in the current thread's DWServiceContext, so they must run on the thread that
 * serves the request.
 */
package com.drarenor.gateway.token;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.token.exception.DWTokenExpiredException;
import com.drarenor.gateway.token.exception.DWTokenSignatureException;
import com.drarenor.iam.HttpConnectionManager;
import com.drarenor.iam.IAMHttpRequester;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Service;

/**
 * Issues and verifies the gateway's tokens: JWTs signed with HMAC-SHA256 under the secret
 * "dw.token.secret", valid for "dw.token.lifetime" seconds, or, in IAM mode, tokens that the IAM
 * service at "iam.url" (dw-iam.properties) knows. A verified token sets the service context's
 * profile.
 */
@Service
@PropertySource("classpath:dw-iam.properties")
public class TokenService {

	/**
	 * The claim that carries the profile map; verifyToken reads it back under this same name.
	 */
	private static final String PROFILE_CLAIM = "profile";
	/**
	 * The data travels as a Gson JSON string, not as a nested claim, so any type can be carried;
	 * readers must parse it back themselves.
	 */
	private static final String DATA_CLAIM = "data";
	private static final String IAM_TOKEN_PATH = "/api/iam/token";

	@Value("${dw.token.secret}")
	private String secret;

	/**
	 * The lifetime is in seconds and defaults to 3600 when the property is absent.
	 */
	@Value("${dw.token.lifetime:3600}")
	private long lifetime;

	@Value("${iam.url}")
	private String iamUrl;

	public String generateToken(JwtTokenBean<?> tokenBean) {
		// The expiry is the current time plus lifetime times 1000; with the default of 3600 that
		// is 3,600,000 ms, one hour from signing.
		return JWT.create()
				.withClaim(PROFILE_CLAIM, tokenBean.getProfile())
				.withClaim(DATA_CLAIM, new Gson().toJson(tokenBean.getData()))
				.withExpiresAt(new Date(System.currentTimeMillis() + lifetime * 1000))
				.sign(Algorithm.HMAC256(secret));
	}

	public void verifyToken(String token) {
		DecodedJWT jwt;
		try {
			// Verification checks the HMAC-SHA256 signature under the same secret, and the expiry
			// claim.
			jwt = JWT.require(Algorithm.HMAC256(secret)).build().verify(token);
		} catch (TokenExpiredException e) {
			throw new DWTokenExpiredException(e.getMessage());
		} catch (JWTVerificationException e) {
			throw new DWTokenSignatureException(e.getMessage());
		}
		// Replaces the thread's profile; a token with no profile claim leaves an empty map through
		// setProfile's null rule.
		DWServiceContext.getContext().setProfile(jwt.getClaim(PROFILE_CLAIM).asMap());
	}

	/**
	 * Asks the IAM service for the token's tenantId and userId; a refusal is a bad token.
	 */
	public void verifyIamToken(String token) throws IOException {
		// Gets a client for the IAM request model; only the response below is closed here.
		CloseableHttpClient closeableHttpClient = HttpConnectionManager.getHttpClient(IAMHttpRequester.getHttpRequestModel());
		HttpGet httpGet = new HttpGet(iamUrl + IAM_TOKEN_PATH);
		httpGet.setHeader("token", token);
		try (CloseableHttpResponse iamResponse = closeableHttpClient.execute(httpGet)) {
			// The body is read before the status check, so a refusal's text can go into the
			// exception message.
			String content = EntityUtils.toString(iamResponse.getEntity(), StandardCharsets.UTF_8);
			if (iamResponse.getStatusLine().getStatusCode() != 200) {
				throw new DWTokenSignatureException("IAM refused the token: " + content);
			}
			// A 200 answer must be a JSON object such as {"tenantId": ..., "userId": ...}; its
			// fields become the profile.
			DWServiceContext.getContext().setProfile(new JSONObject(content).toMap());
		}
	}
}
