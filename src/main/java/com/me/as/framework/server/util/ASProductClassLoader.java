/*
 * Looks up configured implementation class names by key in the component properties.
 */
package com.me.as.framework.server.util;

import com.me.as.framework.server.auth.ASAuthConstants;

import java.util.Properties;

public class ASProductClassLoader {

	/**
	 * The class name configured under key in the component configuration, or null when the key or
	 * the file is missing.
	 */
	public static String getSingleClass(String key) {
		// Read on every call; ASDBUtilTest shows a later call succeeding after an unreadable file.
		Properties properties = ASAuthConstants.getProperty();
		return properties == null ? null : properties.getProperty(key);
	}
}
