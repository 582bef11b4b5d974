/*
 * Exercises the example host end to end on a random-port server. It covers CORS preflight, RPC,
 * REST-style and restful standard calls, multipart uploads, EAI services and callbacks, anonymous
 * and token-checked access, and the standard error output. Most tests sign in through login and
 * send the returned JWT in a token header. JWT mode is a system property set before the tests run,
 * and the one test that clears it restores it. Answers are read as maps whose response, profile,
 * status and error entries the assertions inspect.
 */
package com.drarenor.example.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.drarenor.gateway.filter.EaiHealthCheckFilter;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.LinkedMultiValueMap;

/**
 * The example host over HTTP, in JWT token mode, with the profiles of application.properties.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class GatewayExampleTest {

	/**
	 * Bound to the random port, so the relative URLs below reach the running server.
	 */
	@Autowired
	TestRestTemplate rest;

	/**
	 * The gateway's signing secret; the expired-token case signs with it so that only the expiry
	 * is wrong.
	 */
	@Value("${dw.token.secret}")
	String secret;

	@BeforeAll
	static void jwtMode() {
		System.setProperty("server.http.tokenmode", "JWT");
	}

	/**
	 * Every answer is read as a raw Map, and TestRestTemplate returns error statuses as responses
	 * rather than throwing, so tests can assert on 400, 401 and 500.
	 */
	@SuppressWarnings("rawtypes")
	ResponseEntity<Map> call(HttpMethod method, String url, HttpHeaders headers, Object body) {
		return rest.exchange(url, method, new HttpEntity<>(body, headers), Map.class);
	}

	HttpHeaders token(String token) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("token", token);
		return headers;
	}

	/**
	 * Signs in without a token as the one example user and takes the token from the envelope's
	 * response entry.
	 */
	String login() {
		Object response = call(HttpMethod.POST, "/restful/service/demo/IUserService/login", null,
				Map.of("userId", "user01", "password", "password01")).getBody().get("response");
		return (String) ((Map<?, ?>) response).get("token");
	}

	/**
	 * Creates a two-pen order and answers its id as it came back in the JSON.
	 */
	Object createOrder(String token) {
		Map<?, ?> order = (Map<?, ?>) call(HttpMethod.POST, "/restful/service/demo/IOrderService/create", token(token),
				Map.of("item", "pen", "quantity", 2)).getBody().get("response");
		return order.get("id");
	}

	/**
	 * An OPTIONS request gets only CORS headers, a one-day max age (86400 seconds) and no body.
	 */
	@Test
	void preflightGetsTheCorsHeadersOnly() {
		ResponseEntity<String> response = rest.exchange("/restful/service/demo/IOrderService/create", HttpMethod.OPTIONS, null, String.class);
		assertEquals(200, response.getStatusCodeValue());
		assertEquals("*", response.getHeaders().getFirst("Access-Control-Allow-Origin"));
		assertEquals("86400", response.getHeaders().getFirst("Access-Control-Max-Age"));
		assertNull(response.getBody());
	}

	/**
	 * Arguments bind by name, not order: quantity comes first in the map yet still reaches the int
	 * parameter. The profile echoed back is the one the login token carried.
	 */
	@Test
	void rpcCallRunsTheMethodWithItsNamedArguments() {
		ResponseEntity<Map> response = call(HttpMethod.POST, "/restful/service/demo/IOrderService/create", token(login()),
				Map.of("quantity", 3, "item", "ink"));
		assertEquals(200, response.getBody().get("status"));
		assertEquals(Map.of("tenantId", "tenant01", "userId", "user01"), response.getBody().get("profile"));
		Map<?, ?> order = (Map<?, ?>) response.getBody().get("response");
		assertEquals("ink", order.get("item"));
		assertEquals(3, order.get("quantity"));
		assertEquals("*", response.getHeaders().getFirst("Access-Control-Allow-Origin"));
	}

	@Test
	void restStyleCallMapsResourceAndVerbToTheMethod() {
		String token = login();
		Object id = createOrder(token);
		// GET on order with an id reaches get, and GET on order/status reaches getStatus.
		Map<?, ?> order = (Map<?, ?>) call(HttpMethod.GET, "/restful/service/demo/order?id=" + id, token(token), null).getBody().get("response");
		assertEquals("pen", order.get("item"));
		assertEquals("created", call(HttpMethod.GET, "/restful/service/demo/order/status?id=" + id, token(token), null).getBody().get("response"));
	}

	/**
	 * ByteArrayResource reports no file name of its own; this subclass gives each part the name
	 * the service should echo.
	 */
	ByteArrayResource file(String name) {
		return new ByteArrayResource("hello".getBytes()) {
			@Override
			public String getFilename() {
				return name;
			}
		};
	}

	@Test
	void uploadHandsOnFilesAndTextParts() {
		HttpHeaders headers = token(login());
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
		parts.add("file", file("hello.txt"));
		parts.add("note", "greeting");
		Object result = call(HttpMethod.POST, "/restful/service/demo/IFileService/upload", headers, parts).getBody().get("response");
		// size 5 is the byte count of "hello".
		assertEquals(Map.of("fileName", "hello.txt", "size", 5, "note", "greeting"), result);

		// A single files part still arrives as a one-element list, and two parts keep their order.
		LinkedMultiValueMap<String, Object> one = new LinkedMultiValueMap<>(Map.of("files", List.of(file("a.txt"))));
		assertEquals(List.of("a.txt"), call(HttpMethod.POST, "/restful/service/demo/IFileService/uploadAll", headers, one).getBody().get("response"));
		LinkedMultiValueMap<String, Object> two = new LinkedMultiValueMap<>(Map.of("files", List.of(file("a.txt"), file("b.txt"))));
		assertEquals(List.of("a.txt", "b.txt"), call(HttpMethod.POST, "/restful/service/demo/IFileService/uploadAll", headers, two).getBody().get("response"));
	}

	@Test
	void restfulStandardMatchesPathVariablesAndVerb() {
		String token = login();
		Object id = createOrder(token);
		ResponseEntity<Map> found = call(HttpMethod.GET, "/restful/standard/demo/orders/" + id + "?field=item", token(token), null);
		assertEquals("pen", found.getBody().get("response"));
		// orders/{id} is declared only for GET, so DELETE finds no method and yields 400 with the
		// path in the message.
		ResponseEntity<Map> wrongVerb = call(HttpMethod.DELETE, "/restful/standard/demo/orders/" + id, token(token), null);
		assertEquals(400, wrongVerb.getStatusCodeValue());
		assertTrue(((String) wrongVerb.getBody().get("errorMessage")).contains("orders/" + id));
		// An unmatched path under the restful standard prefix is also 400, not 404.
		assertEquals(400, call(HttpMethod.GET, "/restful/standard/demo/nothing/" + id, token(token), null).getStatusCodeValue());
	}

	@Test
	void eaiAnswersHealthChecksServicesAndCallbacks() throws Exception {
		String token = login();
		createOrder(token);
		// A bare GET on /eai is a health check, answered with "000" in the digi-srvcode header.
		ResponseEntity<String> health = rest.getForEntity("/eai", String.class);
		assertEquals(200, health.getStatusCodeValue());
		assertEquals("000", health.getHeaders().getFirst("digi-srvcode"));

		// The service is picked by the name in the digi-service JSON header, and the caller by
		// digi-token.
		HttpHeaders service = new HttpHeaders();
		service.set("digi-service", "{\"name\": \"demo.order.summary\"}");
		service.set("digi-token", token);
		Map<?, ?> summary = (Map<?, ?>) call(HttpMethod.POST, "/eai", service, null).getBody().get("response");
		// Only checked as positive, since other tests may have created orders too.
		assertTrue((Integer) summary.get("orders") > 0);

		HttpHeaders callback = new HttpHeaders();
		callback.set("digi-callback-callback", "demo.order.confirmed");
		callback.set("digi-callback-token", token);
		// confirmAll answers how many orders it marked, which equals the count summary just
		// reported.
		assertEquals(summary.get("orders"), call(HttpMethod.POST, "/eai/callback", callback, null).getBody().get("response"));

		service.set("digi-service", "{\"name\": \"demo.nothing\"}");
		assertEquals(400, call(HttpMethod.POST, "/eai", service, null).getStatusCodeValue());
		// A service name sent as a callback is not found, because callbacks match only the
		// callback attribute.
		callback.set("digi-callback-callback", "demo.order.summary");
		assertEquals(400, call(HttpMethod.POST, "/eai/callback", callback, null).getStatusCodeValue());

		// Each EAI request starts with an empty profile, whichever server thread served a signed-in
		// one before.
		service.set("digi-service", "{\"name\": \"demo.order.summary\"}");
		// The signed-in calls come first so that server threads have already carried a profile.
		for (int i = 0; i < 10; i++) {
			call(HttpMethod.POST, "/eai", service, null);
		}
		HttpHeaders unknown = new HttpHeaders();
		unknown.set("digi-service", "{\"name\": \"demo.nothing\"}");
		for (int i = 0; i < 10; i++) {
			// Even an unknown service answers an envelope, and its profile must be empty.
			assertEquals(Map.of(), call(HttpMethod.POST, "/eai", unknown, null).getBody().get("profile"));
		}

		// Routing headers are forwarded whatever their case, also where a container keeps it.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/eai");
		// A mixed-case header name; the filter handing the request down the chain shows it was
		// accepted.
		request.addHeader("Digi-Service", "{\"name\": \"demo.order.summary\"}");
		MockFilterChain chain = new MockFilterChain();
		new EaiHealthCheckFilter().doFilter(request, new MockHttpServletResponse(), chain);
		assertNotNull(chain.getRequest());
	}

	/**
	 * The log service is anonymous and takes a text/plain JSON body with no token. A protected
	 * method without a token gets 400, and with a forged or expired token 401.
	 */
	@Test
	void anonymousMethodsNeedNoTokenAndOthersAValidOne() {
		HttpHeaders text = new HttpHeaders();
		text.setContentType(MediaType.TEXT_PLAIN);
		String event = "{\"time\": \"t\", \"level\": \"INFO\", \"loggerName\": \"l\", \"message\": {\"defaultMessage\": \"m\"}}";
		assertEquals(200, call(HttpMethod.POST, "/restful/service/DWSys/ILogService/post", text, event).getStatusCodeValue());

		String path = "/restful/service/demo/IOrderService/create";
		Map<String, Object> order = Map.of("item", "pen", "quantity", 1);
		assertEquals(400, call(HttpMethod.POST, path, null, order).getStatusCodeValue());
		Map<String, Object> profile = Map.of("tenantId", "tenant01", "userId", "user01");
		// Signed with a key other than the gateway's, so the signature check fails.
		String forged = JWT.create().withClaim("profile", profile).sign(Algorithm.HMAC256("another secret"));
		assertEquals(401, call(HttpMethod.POST, path, token(forged), order).getStatusCodeValue());
		String expired = JWT.create().withClaim("profile", profile).withExpiresAt(new Date(System.currentTimeMillis() - 60000))
				.sign(Algorithm.HMAC256(secret));
		assertEquals(401, call(HttpMethod.POST, path, token(expired), order).getStatusCodeValue());

		// With the mode property cleared, a login token is still accepted; finally restores JWT
		// mode for the later tests in this JVM.
		System.clearProperty("server.http.tokenmode");
		try {
			assertEquals(200, call(HttpMethod.POST, path, token(login()), order).getStatusCodeValue());
		} finally {
			System.setProperty("server.http.tokenmode", "JWT");
		}
	}

	@Test
	void errorsGetTheStandardErrorOutput() {
		String token = login();
		// quantity 0 trips create's check, so the DWException comes out as a Business error with
		// status 400 and its message.
		ResponseEntity<Map> business = call(HttpMethod.POST, "/restful/service/demo/IOrderService/create", token(token), Map.of("item", "pen", "quantity", 0));
		assertEquals(400, business.getStatusCodeValue());
		assertEquals("Business", business.getBody().get("errorType"));
		assertEquals("an order needs an item and a positive quantity", business.getBody().get("errorMessage"));

		// "abc" makes Long.parseLong throw NumberFormatException, which is not a DWException and
		// so comes out as Unexpected with status 500.
		ResponseEntity<Map> unexpected = call(HttpMethod.GET, "/restful/service/demo/order?id=abc", token(token), null);
		assertEquals(500, unexpected.getStatusCodeValue());
		assertEquals("Unexpected", unexpected.getBody().get("errorType"));

		// An unmapped path answers 404 with the bare body "404", and so does the restful standard
		// prefix with no module.
		ResponseEntity<String> noRoute = rest.getForEntity("/nothing", String.class);
		assertEquals(404, noRoute.getStatusCodeValue());
		assertEquals("404", noRoute.getBody());
		assertEquals(404, call(HttpMethod.GET, "/restful/standard", token(token), null).getStatusCodeValue());

		// An unknown service gives 400; an unknown method also gives 400, and its message contains
		// postFind.
		assertEquals(400, call(HttpMethod.POST, "/restful/service/demo/INothingService/find", token(token), Map.of()).getStatusCodeValue());
		ResponseEntity<Map> noMethod = call(HttpMethod.POST, "/restful/service/demo/IOrderService/find", token(token), Map.of());
		assertEquals(400, noMethod.getStatusCodeValue());
		assertTrue(((String) noMethod.getBody().get("errorMessage")).contains("postFind"));
	}
}
