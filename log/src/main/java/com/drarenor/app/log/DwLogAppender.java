/*
 * Log4j2 plugin appender that turns each log event into a JSON object and POSTs it to an HTTP
 * service. createAppender checks the configuration and adds a fixed service path to the configured
 * endpoint. append builds one shared HTTP client under a lock on first use, then gathers time,
 * level, logger name, app, source host and message into a map, serializes it and sends it. stop
 * closes that client before the base shutdown. Send failures are reported through the status
 * logger and are not rethrown to the code that logged.
 */
package com.drarenor.app.log;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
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
import org.json.JSONObject;

@Plugin(name = "DwLogAppender", category = "Core", elementType = "appender", printObject = true)
public class DwLogAppender extends AbstractAppender {

	/**
	 * DateTimeFormatter is immutable, so one instance can serve concurrent append calls.
	 */
	private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	private String endpoint;
	private String app;

	/**
	 * Stays null until the first append unless setHttpClient supplies one first; append only
	 * builds a client while this is null.
	 */
	private CloseableHttpClient client;

	protected DwLogAppender(String name, Filter filter, Layout<? extends Serializable> layout, String endpoint, String app) {
		super(name, filter, layout);
		this.setEndpoint(endpoint);
		this.setApp(app);
	}

	public void append(final LogEvent event) {

		CloseableHttpResponse h_response = null;

		// The HTTP client is built on the first event, not in the constructor, so stopping closes it
		// only if it exists. Connect and pool-lease timeouts are both 5000 ms.
		synchronized (this) {
			if(this.client == null) {
				RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setConnectionRequestTimeout(5000).build();
				this.client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
			}
		}

		try {
			HttpPost postMethod = new HttpPost(this.getEndpoint());

			Map<String, Object> logMap  = new HashMap<>();
			// This records the wall-clock time at append, in the local zone, not the event's own
			// timestamp.
			logMap.putIfAbsent("time", timeFormatter.format(LocalDateTime.now()));
			logMap.putIfAbsent("level", event.getLevel().toString());
			logMap.putIfAbsent("loggerName", event.getLoggerName());
			logMap.putIfAbsent("app", this.getApp());

			// The local host is looked up again for every event; if the lookup fails, the "source"
			// key is simply left out.
			InetAddress addr = null;
			try {
				addr = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				LOGGER.error("UnknownHostException:" + e.getLocalizedMessage());
			}
			if (addr != null) {
				String ip = addr.getHostAddress(); //获取本机ip
				String hostName = addr.getHostName(); //获取本机计算机名称
				// The host name is preferred and the IP text is used only when the name is null or
				// empty.
				logMap.putIfAbsent("source", hostName != null && !hostName.isEmpty() ? hostName : ip);
			}

			Message message = event.getMessage();
			// An ObjectMessage parameter goes in as-is for JSONObject to convert; any other
			// message becomes {"defaultMessage": formatted text}.
			if (message instanceof ObjectMessage){
				Object parameter = ((ObjectMessage)message).getParameter();
				logMap.putIfAbsent("message", parameter);
			}else{
				Map<String, Object> map = new HashMap<>();
				map.putIfAbsent("defaultMessage", message.getFormattedMessage());
				logMap.putIfAbsent("message", map);
			}

			JSONObject logObject = new JSONObject(logMap);
			// The argument 5 makes each nesting level indent by five spaces in the posted body.
			String formatValue = logObject.toString(5);

			postMethod.setEntity(new StringEntity(formatValue, "UTF-8"));
			h_response = this.client.execute(postMethod);
			int status_code = h_response.getStatusLine().getStatusCode();

			// Any status other than 200 only aborts the request; there is no retry, and the
			// response is still closed in finally.
			if(status_code != 200)
				postMethod.abort();

		} catch (ConnectTimeoutException e){
			LOGGER.error(e.getMessage());
		} catch (SocketTimeoutException e){
			LOGGER.error(e.getMessage());
		} catch (Exception e) {
			// Every exception, including the two timeouts above, ends here as a status-logger
			// error, so a failed send never reaches the logging caller.
			LOGGER.error(e.getMessage());
		} finally {
			if (h_response != null){
				try {
					h_response.close();
				} catch (IOException e) {
					LOGGER.error(e.getMessage());
				}
			}
		}

	}

	@Override
	public boolean stop(long timeout, TimeUnit timeUnit){
		// The client only exists once an event has been appended or setHttpClient was called, so
		// this check skips closing otherwise.
		if (this.client != null){
			try{
				this.client.close();
			}catch (IOException e){
				LOGGER.error(e.getMessage());
			}
		}
		return super.stop(timeout, timeUnit);
	}

	@PluginFactory
	public static DwLogAppender createAppender(
			@PluginAttribute("name") String name,
			@PluginElement("Filter") final Filter filter,
			@PluginElement("Layout") Layout<? extends Serializable> layout,
			@PluginAttribute("endpoint") String endpoint,
			@PluginAttribute("app") String app) {

		// Returning null means no appender is built from this configuration entry.
		if (name == null) {
			LOGGER.error("no name defined in conf.");
			return null;
		}

		if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}

		// Unlike layout, the endpoint has no default, so a missing endpoint also yields no
		// appender.
		if (endpoint == null){
			LOGGER.error("no endpoint defined in conf.");
			return null;
		}

		// The endpoint is taken as a base URL and gets the service path added verbatim, so a base
		// ending in "/" produces a double slash.
		return new DwLogAppender(name, filter, layout, endpoint + "/restful/service/DWSys/ILogService/post", app);
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public CloseableHttpClient getHttpClient(){
		return this.client;
	}

	/**
	 * A client set here is used by append as long as it is non-null, and stop will close it.
	 */
	public void setHttpClient(CloseableHttpClient client){
		this.client = client;
	}
}
