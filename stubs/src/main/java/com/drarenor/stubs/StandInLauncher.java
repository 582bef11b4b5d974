package com.drarenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in launcher, not part of the product. It runs on this machine what the project talks to
 * and cannot be had here, until it is stopped:
 * <ul>
 * <li>a MongoDB server for the log appenders: de.bwaldvogel:mongo-java-server with its memory
 * backend, on port {@code mongo.port} (27017);</li>
 * <li>the IAM sign-in service: {@code GET /api/iam/token} with a {@code token} header answers the
 * tenantId and userId that {@code iam-tokens.properties} lists for the token and refuses any other
 * token with 401; port {@code iam.port} (18081);</li>
 * <li>the CAC authorization service: it tells whether a tenant has bought the app, a purchase
 * check, so this stand-in always refuses with {@code {"isSuccess": false}}; port
 * {@code cac.port} (18082).</li>
 * </ul>
 * The ports are system properties; {@code dw-iam.properties} of the gateway points at them.
 */
public class StandInLauncher {

	public static final String IAM_TOKEN_PATH = "/api/iam/token";

	public static void main(String[] args) throws IOException {
		int mongoPort = Integer.getInteger("mongo.port", 27017);
		MongoServer mongoServer = new MongoServer(new MemoryBackend());
		mongoServer.bind("127.0.0.1", mongoPort);
		HttpServer iamServer = startIam(Integer.getInteger("iam.port", 18081));
		HttpServer cacServer = startCac(Integer.getInteger("cac.port", 18082));
		System.out.println("Stand-ins on 127.0.0.1: MongoDB " + mongoPort + ", IAM "
				+ iamServer.getAddress().getPort() + ", CAC " + cacServer.getAddress().getPort()
				+ ". Stop with Ctrl+C.");
	}

	/**
	 * Starts the IAM stand-in on the given port (0 picks a free one).
	 */
	public static HttpServer startIam(int port) throws IOException {
		Properties tokens = new Properties();
		try (InputStream input = StandInLauncher.class.getClassLoader().getResourceAsStream("iam-tokens.properties")) {
			tokens.load(input);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(IAM_TOKEN_PATH, exchange -> {
			String token = exchange.getRequestHeaders().getFirst("token");
			String account = token == null ? null : tokens.getProperty(token);
			if (account == null) {
				answer(exchange, 401, "{\"message\": \"token refused\"}");
			} else {
				String[] ids = account.split(",");
				answer(exchange, 200, "{\"tenantId\": \"" + ids[0].trim() + "\", \"userId\": \"" + ids[1].trim() + "\"}");
			}
		});
		server.start();
		return server;
	}

	/**
	 * Starts the CAC stand-in on the given port (0 picks a free one). It refuses every tenant.
	 */
	public static HttpServer startCac(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, 200, "{\"isSuccess\": false}"));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}
}
