/*
 * Declares the agent authentication operations: building auth properties, checking and fetching
 * agent API keys, pulling a token from a request or query string, and making dynamic keys.
 */
package com.me.as.framework.server.auth;

import java.util.Properties;

public interface ASAuthAPI {
	Properties getAgentAuthProperties(Long customerId, Long agentId);

	Properties getInitialAuthProperties(Long agentId);

	boolean validateAgentAPIKey(Long agentId);

	String getAPIKey(Long agentId) throws Exception;
	
	String getTokenFromRequest(String requestORqueryString);

	String generateDynamicKey();

	Properties getEncryptedAuthProperties(String serverHashId, String type) throws Exception;

}
