package com.drarenor.example.log;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;

/**
 * Logs a plain text and a Map event through the appenders that log4j2.xml configures, then prints
 * the documents that MongoDB holds. The MongoDB port is the system property mongo.port, the
 * gateway that DwLogAppender posts to is gateway.endpoint.
 */
public class LogExample {

	private static final Logger LOGGER = LogManager.getLogger(LogExample.class);

	public static void main(String[] args) {
		LOGGER.info("the log example has started");
		Map<String, Object> event = new LinkedHashMap<>();
		event.put("orderId", 1);
		event.put("action", "shipped");
		LOGGER.warn(event);
		LogManager.shutdown();

		String port = System.getProperty("mongo.port", "27017");
		try (MongoClient mongoClient = new MongoClient(new MongoClientURI("mongodb://127.0.0.1:" + port))) {
			for (String collectionName : new String[] {"logs", "events"}) {
				for (Document document : mongoClient.getDatabase("dwlog").getCollection(collectionName).find()) {
					System.out.println(collectionName + ": " + document.toJson());
				}
			}
		}
	}
}
