/*
 * Log4j2 plugin appender that stores each log event as a document in a MongoDB collection. The
 * constructor folds server, port and optional credentials into a connection string and takes the
 * app name from the classpath resource bootstrap.properties. On the first append, under a lock, it
 * opens the client, database and collection, then inserts one document per event with time, level,
 * logger name, app, source host and message. stop closes the client if it was opened.
 */
package com.drarenor.app.log;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ObjectMessage;

@Plugin(name = "DwLogMongoAppender", category = "Core", elementType = "appender", printObject = true)
public class DwLogMongoAppender extends AbstractAppender {

	/**
	 * Shared across calls; DateTimeFormatter is immutable and thread-safe.
	 */
	private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * The three connection fields are null until the first append; a non-null mongoDatabase is the
	 * sign that all three are set.
	 */
	private MongoClient mongoClient;
	private MongoDatabase mongoDatabase;
	private MongoCollection<BasicDBObject> logsCollection;
	private String connectionUrl;
	/**
	 * Only the setters assign userName and password; the constructor puts its credential arguments
	 * straight into connectionUrl instead.
	 */
	private String userName;
	private String password;
	private String databaseName;
	private String collectionName;
	private String app;

	protected DwLogMongoAppender(String name, Filter filter, Layout<? extends Serializable> layout, String databaseName, String collectionName, String server, String port, String userName, String password) {
		super(name, filter, layout);
		if (userName != null && !userName.isEmpty()){
			this.setConnectionUrl("mongodb://" + userName + ":" + password + "@" + server + ":" + port);
		}else{
			this.setConnectionUrl("mongodb://" + server + ":" + port);
		}
		this.setDatabaseName(databaseName);
		this.setCollectionName(collectionName);
		Properties properties = new Properties();
		ClassLoader classLoader = this.getClass().getClassLoader();

		// If the resource is missing, properties stays empty and app ends up null; an IOException
		// also leaves app null after the stack trace is printed.
		try (InputStream inputStream = classLoader.getResourceAsStream("bootstrap.properties")) {
			if (inputStream != null) {
				properties.load(inputStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The app name comes only from spring.application.name; the plugin has no attribute for
		// it.
		String app = properties.getProperty("spring.application.name");

		this.setApp(app);
	}

	public void append(final LogEvent event) {

		synchronized (this) {
			if (this.mongoDatabase == null){
				// Connecting is deferred to the first event, so building the appender does not
				// touch the database.
				MongoClientURI connectionString = new MongoClientURI(this.connectionUrl);
				this.mongoClient = new MongoClient(connectionString);
				this.mongoDatabase = this.mongoClient.getDatabase(this.databaseName);
				this.logsCollection = this.mongoDatabase.getCollection(this.collectionName, BasicDBObject.class);
			}
		}

		Map<String, Object> logMap  = new HashMap<>();
		logMap.putIfAbsent("time", timeFormatter.format(LocalDateTime.now()));
		logMap.putIfAbsent("level", event.getLevel().toString());
		logMap.putIfAbsent("loggerName", event.getLoggerName());
		logMap.putIfAbsent("app", this.getApp());

		InetAddress addr = null;
		try {
			addr = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			LOGGER.error("UnknownHostException:" + e.getLocalizedMessage());
		}
		if (addr != null) {
			String ip = addr.getHostAddress(); //获取本机ip
			String hostName = addr.getHostName(); //获取本机计算机名称
			// Prefers the host name and falls back to the IP text when the name is empty.
			logMap.putIfAbsent("source", hostName != null && !hostName.isEmpty() ? hostName : ip);
		}

		Message message = event.getMessage();
		if (message instanceof ObjectMessage) {
			Object parameter = ((ObjectMessage)message).getParameter();
			// Map parameters become a nested document; any other parameter is stored as its
			// toString text under defaultMessage, which differs from the HTTP appender.
			if(parameter instanceof Map) {
				logMap.putIfAbsent("message", parameter);
			} else {
				Map<String, Object> map = new HashMap<>();
				map.putIfAbsent("defaultMessage", parameter.toString());
				logMap.putIfAbsent("message", map);
			}
		}else{
			Map<String, Object> map = new HashMap<>();
			map.putIfAbsent("defaultMessage", message.getFormattedMessage());
			logMap.putIfAbsent("message", map);
		}

		BasicDBObject document = new BasicDBObject();
		// BasicDBObject is itself a map, so putAll copies every gathered key into the document.
		document.putAll(logMap);
		// No exception from this insert, or from the connection setup above, is caught in this
		// method.
		logsCollection.insertOne(document);
	}

	@Override
	public boolean stop(long timeout, TimeUnit timeUnit){
		// mongoClient is set only once an append has run, so an appender that never logged has
		// nothing to close.
		if (this.mongoClient != null){
			this.mongoClient.close();
		}
		return super.stop(timeout, timeUnit);
	}

	@PluginFactory
	public static DwLogMongoAppender createAppender(
			@PluginAttribute("name") String name,
			@PluginElement("Filter") final Filter filter,
			@PluginElement("Layout") Layout<? extends Serializable> layout,
			@PluginAttribute("databaseName") String databaseName,
			@PluginAttribute("collectionName") String collectionName,
			@PluginAttribute("server") String server,
			@PluginAttribute("port") String port,
			@PluginAttribute("userName") String userName,
			@PluginAttribute("password") String password) {

		if (name == null) {
			LOGGER.error("no name defined in conf.");
			return null;
		}

		if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}

		// databaseName and collectionName have no defaults, so leaving either out yields no
		// appender.
		if(databaseName == null){
			LOGGER.error("no databaseName defined in conf.");
			return null;
		}

		if(collectionName == null){
			LOGGER.error("no collectionName defined in conf.");
			return null;
		}

		if (server == null){
			server = "127.0.0.1";
		}

		if (port == null){
			port = "27017";
		}

		return new DwLogMongoAppender(name, filter, layout, databaseName, collectionName, server, port, userName, password);
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	/**
	 * Changing the URL, database or collection after the first append has no effect, because the
	 * connection is opened only once.
	 */
	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}
}
