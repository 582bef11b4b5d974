/*
 * Checks the gateway's CAC authorization step against a local HTTP server bound to the port of
 * cac.url in dw-iam.properties. The server's handler records each request path and answers with
 * the status and body that ANSWERS pairs with the path's last segment. The test sets the appName
 * system property to choose that segment on each call. It signs in, then calls a non-anonymous
 * method once per answer and expects a 401 with a distinct errorType each time.
 */
package com.drarenor.example.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.module.utils.DWResourceUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;

/**
 * The CAC check, against a CAC server at the cac.url of the tests' dw-iam.properties that refuses
 * in the way the app name (the goods code) asks for.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
@ActiveProfiles({"RestfulService", "RestfulStandard", "EAI", "StandardOutput", "CAC"})
class CacTest {

	// Keyed by the appName values, which end the goods path the gateway asks for; each value is a
	// status code and a response body.
	static final Map<String, Object[]> ANSWERS = Map.of(
			"text-ok", new Object[] {200, "yes"},
			"refused", new Object[] {200, "{\"isSuccess\": false}"},
			"text-error", new Object[] {500, "down"},
			"json-error", new Object[] {403, "{\"message\": \"not bought\"}"});

	static HttpServer cac;
	// Filled by the server handler; the test expects login to leave it empty.
	static List<String> asked = new ArrayList<>();

	@Autowired
	TestRestTemplate rest;

	@BeforeAll
	static void startCac() throws IOException {
		// Selects JWT token mode for the gateway's requests in this test class.
		System.setProperty("server.http.tokenmode", "JWT");
		int port = URI.create(DWResourceUtils.getProperties("dw-iam.properties").getProperty("cac.url")).getPort();
		cac = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		cac.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			asked.add(path);
			// For example, a path ending in /goods/text-error gets status 500 with the body
			// "down".
			Object[] answer = ANSWERS.get(path.substring(path.lastIndexOf('/') + 1));
			byte[] body = ((String) answer[1]).getBytes();
			exchange.sendResponseHeaders((Integer) answer[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		cac.start();
	}

	@AfterAll
	static void stop() {
		cac.stop(0);
	}

	@SuppressWarnings("rawtypes")
	ResponseEntity<Map> post(String path, String token, Map<String, Object> body) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("token", token);
		return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(body, headers), Map.class);
	}

	// Login runs without any CAC request, and then each kind of CAC answer is tried in turn on a
	// protected method.
	@Test
	void eachKindOfRefusalAnswers401WithItsCodeAndAnonymousMethodsAreNotChecked() {
		Map<String, Object> account = Map.of("userId", "user01", "password", "password01");
		System.setProperty("appName", "refused");
		ResponseEntity<Map> login = post("/restful/service/demo/IUserService/login", null, account);
		assertEquals(200, login.getStatusCodeValue());
		assertTrue(asked.isEmpty());
		String token = (String) ((Map<?, ?>) login.getBody().get("response")).get("token");

		// Every entry, the 200 plain-text answer included, is expected to be refused with 401;
		// only the errorType code differs by kind of answer.
		Map<String, String> codes = Map.of("text-ok", "10902", "refused", "10903", "text-error", "10904", "json-error", "10905");
		for (Map.Entry<String, String> code : codes.entrySet()) {
			System.setProperty("appName", code.getKey());
			ResponseEntity<Map> refused = post("/restful/service/demo/IOrderService/create", token, Map.of("item", "pen", "quantity", 1));
			assertEquals(401, refused.getStatusCodeValue(), code.getKey());
			assertEquals(code.getValue(), refused.getBody().get("errorType"), code.getKey());
		}
		// The CAC path carries the tenant and user from the token's profile and the app name as
		// the goods code.
		assertTrue(asked.contains("/api/cac/v4/authorizations/tenants/tenant01/users/user01/goods/json-error"));
		System.setProperty("appName", "json-error");
		// For a JSON error body, its message field starts the errorMessage.
		assertTrue(((String) post("/restful/service/demo/IOrderService/create", token, Map.of()).getBody().get("errorMessage")).startsWith("not bought"));
	}
}
