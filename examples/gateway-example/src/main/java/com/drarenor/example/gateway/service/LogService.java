package com.drarenor.example.gateway.service;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints each event that a DwLogAppender posts, and answers how many have come in.
 */
public class LogService implements ILogService {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogService.class);

	private final AtomicInteger received = new AtomicInteger();

	@Override
	public int post(String time, String level, String loggerName, String app, String source, Object message) {
		LOGGER.info("log event from {} ({}): {} {} {} {}", app, source, time, level, loggerName, message);
		return received.incrementAndGet();
	}
}
