package com.drarenor.app.log;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.Serializable;
import java.util.Map;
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
import org.apache.logging.log4j.message.SimpleMessage;

/**
 * Log4j plugin "DwMongoDBAppender": a lighter MongoDB writer that adds no time, app or source
 * fields.
 */
@Plugin(name = "DwMongoDBAppender", category = "Core", elementType = "appender", printObject = true)
public class DwMongoDBAppender extends AbstractAppender {

	/**
	 * These three stay null until the first append, so stop has nothing to close if no event ever
	 * arrived.
	 */
	private MongoClient mongoClient;
	private MongoDatabase mongoDatabase;
	private MongoCollection<BasicDBObject> logsCollection;
	private String connectionUrl;
	/**
	 * The constructor puts credentials only into connectionUrl and never sets these two fields, so
	 * their getters return null unless the setters are called.
	 */
	private String userName;
	private String password;
	private String databaseName;
	private String collectionName;

    /**
     * server and port are joined as given. createAppender supplies no defaults for them, unlike
     * DwLogMongoAppender.
     */
    protected DwMongoDBAppender(String name, Filter filter, Layout<? extends Serializable> layout, String databaseName, String collectionName, String server, String port, String userName, String password) {
        super(name, filter, layout);
        if (userName != null && !userName.isEmpty()){
        	this.setConnectionUrl("mongodb://" + userName + ":" + password + "@" + server + ":" + port);
		}else{
        	this.setConnectionUrl("mongodb://" + server + ":" + port);
		}
        this.setDatabaseName(databaseName);
        this.setCollectionName(collectionName);
    }

	public void append(final LogEvent loggingEvent) {
		// The connection is opened on the first event. Connection errors propagate to the caller.
		synchronized (this) {
			// The check and the creation share one lock, so concurrent first events open only one
			// client.
			if (this.mongoDatabase == null){
				MongoClientURI connectionString = new MongoClientURI(this.connectionUrl);
				this.mongoClient = new MongoClient(connectionString);
				this.mongoDatabase = this.mongoClient.getDatabase(this.databaseName);
				this.logsCollection = this.mongoDatabase.getCollection(this.collectionName, BasicDBObject.class);
			}
		}
		final Message message = loggingEvent.getMessage();
        if (message instanceof ObjectMessage) {
            final Object parameter = ((ObjectMessage)message).getParameter();
            // Only Map parameters are stored. An ObjectMessage holding any other object is dropped
            // without a write.
            if (parameter instanceof Map) {
                // The cast is unchecked, so the map's key and value types are not verified here.
                final Map<String, Object> map = (Map<String, Object>)parameter;
                final BasicDBObject document = new BasicDBObject();
                // "level" is put before putAll, so a "level" key in the map overrides the event's
                // level.
                document.put("level", loggingEvent.getLevel().toString());
                // Example: at INFO, a parameter {"level":"X","msg":"hi"} is stored as
                // {"level":"X","msg":"hi"}, and {"msg":"hi"} is stored as
                // {"level":"INFO","msg":"hi"}.
                document.putAll(map);
                this.logsCollection.insertOne(document);
            }
		} else if (message instanceof SimpleMessage) {
			// This document holds only defaultMessage, with no level field.
			final BasicDBObject document = new BasicDBObject();
			document.put("defaultMessage", message.getFormattedMessage());
			this.logsCollection.insertOne(document);
        } else {
            // Any other message type, such as a parameterized message, throws with the message
            // class name as its text.
            throw new IllegalArgumentException(message.getClass().getName());
        }
	}

	/**
	 * Closes the client only if append ran at least once, then lets AbstractAppender finish
	 * stopping.
	 */
	@Override
	public boolean stop(long timeout, TimeUnit timeUnit){
		if (this.mongoClient != null){
			this.mongoClient.close();
		}
		return super.stop(timeout, timeUnit);
	}


	@PluginFactory
	public static DwMongoDBAppender createAppender(
            @PluginAttribute("name") String name,
			@PluginElement("Filter") final Filter filter,
            @PluginElement("Layout") Layout<? extends Serializable> layout,
			@PluginAttribute("databaseName") String databaseName,
			@PluginAttribute("collectionName") String collectionName,
			@PluginAttribute("server") String server,
			@PluginAttribute("port") String port,
			@PluginAttribute("userName") String userName,
			@PluginAttribute("password") String password) {

        // A missing name, databaseName or collectionName returns null, so no appender is built.
        if (name == null) {
            LOGGER.error("no name defined in conf.");
            return null;
        }

        // The default layout only satisfies the superclass, because append never formats with it.
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }

		if(databaseName == null){
			LOGGER.error("no databaseName defined in conf.");
			return null;
		}

		if(collectionName == null){
			LOGGER.error("no collectionName defined in conf.");
			return null;
		}

		// server and port are passed on even when null.
		return new DwMongoDBAppender(name, filter, layout, databaseName, collectionName, server, port, userName, password);
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	/**
	 * connectionUrl is read only when the connection is first opened, so setting it after the
	 * first event has no effect.
	 */
	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * The database name, like the collection name, is read only on the first append. Later changes
	 * do not move the open connection.
	 */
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
}
