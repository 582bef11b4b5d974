package com.drarenor.app.module.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class DWResourceUtils {

	/**
	 * The properties of a classpath resource; empty when there is no such resource.
	 */
	public static Properties getProperties(String name) {
		Properties properties = new Properties();
		try (InputStream input = DWResourceUtils.class.getClassLoader().getResourceAsStream(name)) {
			if (input != null) {
				properties.load(input);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}
}
