/*
 * Single access point for JVM system properties; the result is null when a property is unset.
 */
package com.me.as.framework.server.util;

/**
 * Reads the JVM's system properties; server.home is the server's home folder.
 */
public class ASSystemPropertiesHandler {

	public static String getProperty(String name) {
		return System.getProperty(name);
	}
}
