/*
 * Reports whether the server runs in SAS mode, reading the system property again on every call.
 */
package com.me.as.framework.server.general;

import com.me.as.framework.server.util.ASSystemPropertiesHandler;

public class ASFrameworkEnvironment {

	/**
	 * The system property as.sas.environment; false unless it is set to true.
	 */
	public static boolean isSASEnvironment() {
		return Boolean.parseBoolean(ASSystemPropertiesHandler.getProperty("as.sas.environment"));
	}
}
