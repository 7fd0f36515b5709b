/*
 * Static wrappers over Logger.logp that map info, warning, error and debug to INFO, WARNING,
 * SEVERE and FINE.
 */
package com.me.as.framework.server.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes through the given Logger with the source class and method of the caller.
 */
public class ASSyMLogger {

	public static void info(Logger logger, String sourceClass, String sourceMethod, String message) {
		// Passing the source explicitly skips the stack-based caller lookup that plain log calls
		// do.
		logger.logp(Level.INFO, sourceClass, sourceMethod, message);
	}

	public static void warning(Logger logger, String sourceClass, String sourceMethod, String message) {
		logger.logp(Level.WARNING, sourceClass, sourceMethod, message);
	}

	public static void error(Logger logger, String sourceClass, String sourceMethod, String message, Throwable thrown) {
		logger.logp(Level.SEVERE, sourceClass, sourceMethod, message, thrown);
	}

	public static void debug(Logger logger, String sourceClass, String sourceMethod, String message) {
		// FINE is below the default INFO threshold of java.util.logging, so debug output appears
		// only once the logger or handler level is lowered.
		logger.logp(Level.FINE, sourceClass, sourceMethod, message);
	}

	/**
	 * The parameters fill the message's {0}, {1}... placeholders.
	 */
	public static void debug(Logger logger, String sourceClass, String sourceMethod, String message, Object[] params) {
		logger.logp(Level.FINE, sourceClass, sourceMethod, message, params);
	}
}
