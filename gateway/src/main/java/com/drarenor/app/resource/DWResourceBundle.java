package com.drarenor.app.resource;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the "dw-messages" resource bundle, in the default locale.
 */
public class DWResourceBundle {

	private static final String BUNDLE_NAME = "dw-messages";

	public static String getStringOrDefault(String key, String defaultValue) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}
}
