/*
 * Runs the host in IAM token mode against an IAM server from StandInLauncher on a free port. The
 * dynamic property source starts that server while the context is being configured and publishes
 * its address as iam.url. The static setup then switches the gateway to IAM mode. The test expects
 * a token the server knows to pass with its profile, and an unknown token to be refused.
 */
package com.drarenor.example.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.stubs.StandInLauncher;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * IAM token mode, the IAM service being the stand-in on a free port.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class IamModeTest {

	static HttpServer iam;

	@Autowired
	TestRestTemplate rest;

	/**
	 * Spring calls this before it builds the context, so the server must be started here for
	 * iam.url to hold its port; the bound port is read back from the server's address.
	 */
	@DynamicPropertySource
	static void iamUrl(DynamicPropertyRegistry registry) throws IOException {
		iam = StandInLauncher.startIam(0);
		registry.add("iam.url", () -> "http://127.0.0.1:" + iam.getAddress().getPort());
	}

	@BeforeAll
	static void iamMode() {
		System.setProperty("server.http.tokenmode", "IAM");
	}

	/**
	 * Stops the IAM server with no delay once all tests in the class are done.
	 */
	@AfterAll
	static void stop() {
		iam.stop(0);
	}

	@SuppressWarnings("rawtypes")
	ResponseEntity<Map> createOrder(String token) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("token", token);
		return rest.exchange("/restful/service/demo/IOrderService/create", HttpMethod.POST,
				new HttpEntity<>(Map.of("item", "pen", "quantity", 1), headers), Map.class);
	}

	/**
	 * "demo-iam-token" is accepted with the tenant01/user01 profile, while "unknown-token" gets
	 * 401.
	 */
	@Test
	void aTokenIamKnowsPassesWithItsProfileAndAnotherIsRefused() {
		ResponseEntity<Map> known = createOrder("demo-iam-token");
		assertEquals(200, known.getStatusCodeValue());
		assertEquals(Map.of("tenantId", "tenant01", "userId", "user01"), known.getBody().get("profile"));
		assertEquals(401, createOrder("unknown-token").getStatusCodeValue());
	}
}
