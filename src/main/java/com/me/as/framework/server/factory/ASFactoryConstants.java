/*
 * Lookup keys that ASApiFactoryProvider passes to getImplClassInstance to find which
 * implementation class to create for a service.
 */
package com.me.as.framework.server.factory;

public class ASFactoryConstants {

	 public static final String AS_FILE_ACCESS_API_CLASS="AS_FILE_ACCESS_API_CLASS";
	 public static final String AS_CACHE_ACCESS_API_CLASS="AS_CACHE_ACCESS_API_CLASS";
	 public static final String AS_PERSISTENCE_CLASSNAME="AS_PERSISTENCE_CLASSNAME";
	 public static final String AS_AGENTSLOT_INIT_HANDLER="AS_AGENTSLOT_INIT_HANDLER";
	 /**
	  * The key string differs from the field name: lookups use AS_CRYPTO_ACCESS_API_CLASS, so the
	  * configured entry must use that spelling.
	  */
	 public static final String AS_CRYPTO_API_CLASS="AS_CRYPTO_ACCESS_API_CLASS";
	 public static final String AS_AUTH_API_CLASS="AS_AUTH_API_CLASS";
         public static final String AS_TOKEN_API_CLASS="AS_TOKEN_API_CLASS";
         public static final String AS_CDN_DETAILS_API_CLASS = "AS_CDN_DETAILS_API_CLASS";
         public static final String AS_UDSERVER_DETAILS_API_CLASS = "AS_UDSERVER_DETAILS_API_CLASS";

   	 public static final String AS_QUEUE_LISTENER_API_CLASS="AS_QUEUE_LISTENER_API_CLASS";
	 public static final String AS_SCHEDULER_CLASSNAME="AS_SCHEDULER_CLASSNAME";
	
	

}
