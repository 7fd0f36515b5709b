/*
 * Holds string keys used by the auth code and lazily loads the agent server component
 * configuration file into one shared Properties object.
 */
package com.me.as.framework.server.auth;

import com.me.as.framework.server.fileaccess.ASFileAccessUtil;
import com.me.as.framework.server.util.ASSystemPropertiesHandler;

import java.io.File;
import java.util.Properties;

public class ASAuthConstants {

	public static final String VALUE_1 = "VALUE1";
	public static final String VALUE_2 = "VALUE2";
	public static final String UNIQUE_ID = "UNIQUE_ID";
	public static final String AUTH_TOKEN = "auth_token";
	public static final String DYNAMIC_KEY = "dynamic_key";
	public static final String ASAUTHTOKEN = "ASAuthToken";
	public static final String PARAM_NAME = "PARAM_NAME";
	public static final String PARAM_VALUE = "PARAM_VALUE";
	public static final String IS_STANDALONE = "IS_STANDALONE_AUTHENTICATION";
	public static final String SERVER_ID = "server_hash_id";
	
	/**
	 * Shared cache filled by getProperty; it is public and static, so any caller can replace it,
	 * and a null value makes the next getProperty call read the file again.
	 */
	public static Properties properties = null;

	public static Properties getProperty() {
		if (properties == null) {
			// With server.home set to /opt/as on Unix, this gives
			// /opt/as/conf/AgentServerComponent/ascomponent-configuration.conf.
			String filePath = ASSystemPropertiesHandler.getProperty("server.home") + File.separator +"conf" + File.separator + "AgentServerComponent" + File.separator + "ascomponent-configuration.conf";
			// If readProperties returns null, the field stays null and the next call repeats the
			// read.
			properties = ASFileAccessUtil.readProperties(filePath);
		}
		return properties;
	}
	
	
}
