/*
 * Tests the custom Log4j appenders end to end against local servers. Each test builds its own
 * LoggerContext from inline XML, logs through it and checks what arrived: HTTP posts for
 * DwLogAppender, and documents in an in-memory MongoDB for the two Mongo appenders. A further test
 * checks that missing required attributes produce no appender.
 */
package com.drarenor.app.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.ParameterizedMessage;
import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each appender is configured by its plug-in name in a Log4j XML configuration, as a user's is.
 */
class DwAppendersTest {

	/**
	 * Holds the context most recently started, so stop() always ends the one a test left running.
	 */
	private LoggerContext context;

	@AfterEach
	void stop() {
		// Stops whatever context the test left running, even after a failed assertion.
		context.stop();
	}

	private LoggerContext start(String appender) throws Exception {
		// status='off' silences Log4j's own status output. The root level is info, so info, warn
		// and error events all pass. Every appender must be named 'test' to be referenced.
		String xml = "<Configuration status='off'><Appenders>" + appender + "</Appenders><Loggers>"
				+ "<Root level='info'><AppenderRef ref='test'/></Root></Loggers></Configuration>";
		// A separate named context, so the test's configuration never touches the global logger
		// setup.
		context = new LoggerContext("test");
		context.start(new XmlConfiguration(context, new ConfigurationSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
		return context;
	}

	@Test
	void logAppenderPostsEachEventAsJson() throws Exception {
		List<JSONObject> posted = new ArrayList<>();
		// Port 0 lets the system choose a free port, which is then read back into the endpoint
		// attribute.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The appender is expected to post to this service path under its endpoint; posts anywhere
		// else would leave the list short.
		server.createContext("/restful/service/DWSys/ILogService/post", exchange -> {
			posted.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			// A length of -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			start("<DwLogAppender name='test' app='shop' endpoint='http://127.0.0.1:" + server.getAddress().getPort() + "'/>");
			context.getLogger("orders").info("order created");
			// A map message is expected as a JSON object of its entries, while text goes under
			// defaultMessage.
			context.getLogger("orders").warn(Map.of("orderId", 7));
			// Non-ASCII text checks that the posted JSON keeps its characters through UTF-8.
			context.getLogger("orders").info("訂單已建立");
		} finally {
			server.stop(0);
		}

		// Each of the three events is posted on its own, in logging order.
		assertEquals(3, posted.size());
		JSONObject text = posted.get(0);
		assertEquals("INFO", text.getString("level"));
		assertEquals("orders", text.getString("loggerName"));
		assertEquals("shop", text.getString("app"));
		assertNotNull(text.getString("time"));
		assertNotNull(text.getString("source"));
		assertEquals("order created", text.getJSONObject("message").getString("defaultMessage"));
		assertEquals(7, posted.get(1).getJSONObject("message").getInt("orderId"));
		assertEquals("訂單已建立", posted.get(2).getJSONObject("message").getString("defaultMessage"));
	}

	@Test
	void mongoAppendersStoreEachEvent() throws Exception {
		MongoServer mongoServer = new MongoServer(new MemoryBackend());
		// bind() with no arguments picks a free local port, which both the appender and the
		// checking client use.
		InetSocketAddress address = mongoServer.bind();
		String attributes = " databaseName='logs' server='127.0.0.1' port='" + address.getPort() + "'";
		try (MongoClient mongoClient = new MongoClient("127.0.0.1", address.getPort())) {
			start("<DwLogMongoAppender name='test' collectionName='full'" + attributes + "/>");
			context.getLogger("orders").info("order created");
			context.getLogger("orders").error(Map.of("orderId", 7));
			// Stops the first context before the collection is read, and before start builds a
			// second appender under the same name.
			context.stop();

			List<Document> full = mongoClient.getDatabase("logs").getCollection("full").find().into(new ArrayList<>());
			assertEquals(2, full.size());
			assertEquals("INFO", full.get(0).getString("level"));
			assertEquals("orders", full.get(0).getString("loggerName"));
			// No app attribute is configured, so "test-app" here is the value this appender is
			// expected to fill in itself.
			assertEquals("test-app", full.get(0).getString("app"));
			assertNotNull(full.get(0).getString("time"));
			assertNotNull(full.get(0).getString("source"));
			assertEquals("order created", full.get(0).get("message", Document.class).getString("defaultMessage"));
			assertEquals(7, full.get(1).get("message", Document.class).getInteger("orderId"));

			// This appender is expected to store the message's fields at the top of each document,
			// not under a message field.
			start("<DwMongoDBAppender name='test' collectionName='light'" + attributes + "/>");
			context.getLogger("orders").warn(Map.of("orderId", 8));
			context.getLogger("orders").info("order shipped");
			// An event whose message is parameterized, built and appended directly, is expected to
			// be refused; the count of two below shows it is not stored.
			assertThrows(IllegalArgumentException.class, () -> context.getConfiguration().getAppender("test").append(
					Log4jLogEvent.newBuilder().setLevel(Level.INFO).setMessage(new ParameterizedMessage("order {}", 9)).build()));

			MongoCollection<Document> light = mongoClient.getDatabase("logs").getCollection("light");
			List<Document> documents = light.find().into(new ArrayList<>());
			assertEquals(2, documents.size());
			assertEquals("WARN", documents.get(0).getString("level"));
			assertEquals(8, documents.get(0).getInteger("orderId"));
			// Plain text is stored under defaultMessage at the top level of the document.
			assertEquals("order shipped", documents.get(1).getString("defaultMessage"));
		} finally {
			mongoServer.shutdownNow();
		}
	}

	@Test
	void aConfigWithoutARequiredAttributeBuildsNoAppender() throws Exception {
		for (String appender : new String[] {
				"<DwLogAppender name='test'/>",
				"<DwLogAppender endpoint='http://127.0.0.1'/>",
				"<DwLogMongoAppender name='test' collectionName='c'/>",
				"<DwLogMongoAppender name='test' databaseName='d'/>",
				"<DwMongoDBAppender name='test' collectionName='c'/>",
				"<DwMongoDBAppender name='test' databaseName='d'/>"}) {
			// The XML doubles as the assertion message, so a failure shows which configuration
			// still built an appender.
			assertTrue(start(appender).getConfiguration().getAppenders().isEmpty(), appender);
			// Each context is stopped inside the loop, since the after-each hook stops only the
			// last one.
			context.stop();
		}
	}
}
