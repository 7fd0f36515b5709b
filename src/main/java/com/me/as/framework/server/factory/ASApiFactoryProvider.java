/*
 * Hands out one lazily created implementation for each framework service API, chosen through a
 * class name looked up by ASProductClassLoader. Each getter checks its static field, and on first
 * use passes a key from ASFactoryConstants to getImplClassInstance, which finds the class name and
 * creates the object reflectively; the getter then casts and caches it. The static fields are the
 * only shared state. A null result is not cached, so the lookup repeats on every later call until
 * it succeeds. getImplClassInstanceFromConf does the same creation for a class name the caller
 * already holds.
 */
package com.me.as.framework.server.factory;

import com.me.as.framework.server.agent.slot.ASAgentSlotProviderInitializeHandler;
import com.me.as.framework.server.auth.ASAuthAPI;
import com.me.as.framework.server.auth.ASTokenAPI;
import com.me.as.framework.server.cache.ASCacheAccessAPI;
import com.me.as.framework.server.crypto.ASCryptoAPI;
import com.me.as.framework.server.fileaccess.ASFileAccessAPI;
import com.me.as.framework.server.persistence.ASPersistenceAPI;
import com.me.as.framework.server.queue.ASQueueListener;
import com.me.as.framework.server.scheduler.ASSchedulerProviderInterface;
import com.me.as.framework.server.util.ASProductClassLoader;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ASApiFactoryProvider {

	/**
	 * Cached instances, one per getter; each stays null until its first successful creation and is
	 * then returned on every later call.
	 */
	private static ASFileAccessAPI fileAccessAPI = null;
	private static ASCacheAccessAPI asCacheAccessAPI = null;
	private static ASPersistenceAPI persistenceAPI = null;
	private static ASCryptoAPI asCryptoAPI = null;
	private static ASAuthAPI asAuthAPI = null;
	private static ASTokenAPI asTokenAPI = null;
	private static ASAgentSlotProviderInitializeHandler agentSlotProviderInitHandle = null;
	private static ASSchedulerProviderInterface asSchedulerProviderInterface = null;
	private static ASQueueListener asQueueListener = null;

	private static final Logger LOGGER = Logger.getLogger(ASApiFactoryProvider.class.getName());

	public static ASFileAccessAPI getFileAccessAPI() {

		if (fileAccessAPI == null) {
			// The cast here and in the other getters runs outside getImplClassInstance's try
			// block, so a configured class that does not implement the interface throws
			// ClassCastException to the caller instead of being logged.
			fileAccessAPI = (ASFileAccessAPI) getImplClassInstance(ASFactoryConstants.AS_FILE_ACCESS_API_CLASS);
		}

		return fileAccessAPI;
	}

	public static ASCryptoAPI getCryptoAPI() {
		if (asCryptoAPI == null) {
			asCryptoAPI = (ASCryptoAPI) getImplClassInstance(ASFactoryConstants.AS_CRYPTO_API_CLASS);
		}
		return asCryptoAPI;
	}

	public static ASAuthAPI getAsAuthAPI() {
		if (asAuthAPI == null) {
			asAuthAPI = (ASAuthAPI) getImplClassInstance(ASFactoryConstants.AS_AUTH_API_CLASS);
		}
		return asAuthAPI;
	}

	public static ASCacheAccessAPI getCacheAccessAPI() {
		if (asCacheAccessAPI == null) {
			asCacheAccessAPI = (ASCacheAccessAPI) getImplClassInstance(ASFactoryConstants.AS_CACHE_ACCESS_API_CLASS);
		}
		return asCacheAccessAPI;
	}

	public static ASQueueListener getAsQueueListener() {
		if (asQueueListener == null) {
			asQueueListener = (ASQueueListener) getImplClassInstance(ASFactoryConstants.AS_QUEUE_LISTENER_API_CLASS);
		}
		return asQueueListener;
	}

	public static ASPersistenceAPI getPersistenceAPIAPI() {
		if (persistenceAPI == null) {
			persistenceAPI = (ASPersistenceAPI) getImplClassInstance(ASFactoryConstants.AS_PERSISTENCE_CLASSNAME);
		}
		return persistenceAPI;
	}

	public static ASTokenAPI getTokenAPI() {
		if (asTokenAPI == null) {
			asTokenAPI = (ASTokenAPI) getImplClassInstance(ASFactoryConstants.AS_TOKEN_API_CLASS);
		}
		return asTokenAPI;
	}

	public static ASAgentSlotProviderInitializeHandler getAgentSlotInitHandler() {
		if (agentSlotProviderInitHandle == null) {
			agentSlotProviderInitHandle = (ASAgentSlotProviderInitializeHandler) getImplClassInstance(ASFactoryConstants.AS_AGENTSLOT_INIT_HANDLER);
		}
		return agentSlotProviderInitHandle;
	}
	
	public static ASSchedulerProviderInterface getSchedulerAPI() {
		if (asSchedulerProviderInterface == null) {
			asSchedulerProviderInterface = (ASSchedulerProviderInterface) getImplClassInstance(ASFactoryConstants.AS_SCHEDULER_CLASSNAME);
		}
		return asSchedulerProviderInterface;
	}

	/**
	 * Resolves key to a class name through ASProductClassLoader and builds it with its no-argument
	 * constructor. A null, empty or whitespace-only name returns null without logging. Any failure
	 * to load or construct is logged at SEVERE and also returns null, so callers cannot tell a
	 * missing entry from a failed one.
	 */
	public static Object getImplClassInstance(String key) {

		Object implInstance = null;
		String classname = null;
		try {
			classname = ASProductClassLoader.getSingleClass(key);
			if (classname == null || classname.trim().length() == 0) {
				return null;
			}
			// Class.newInstance needs an accessible no-argument constructor; an Exception thrown
			// by that constructor ends in the last catch.
			implInstance = Class.forName(classname).newInstance();

		}
		catch (ClassNotFoundException ce) {

			LOGGER.log(Level.SEVERE, "ClassNotFoundException  during Instantiation for" + classname, ce);

		}
		catch (InstantiationException ie) {

			LOGGER.log(Level.SEVERE, "InstantiationException During Instantiation  for" + classname, ie);
		}

		catch (IllegalAccessException ie) {

			LOGGER.log(Level.SEVERE, "IllegalAccessException During Instantiation  for" + classname, ie);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception During Instantiation  for" + classname, ex);

		}
		return implInstance;

	}

	/**
	 * Same reflective creation as getImplClassInstance, but it takes the class name directly and
	 * skips the ASProductClassLoader lookup. Null or blank input returns null, and failures are
	 * logged and return null.
	 */
	public static Object getImplClassInstanceFromConf(String classname) {

		Object implInstance = null;
		try {
			if (classname == null || classname.trim().length() == 0) {
				return null;
			}
			implInstance = Class.forName(classname).newInstance();

		}
		catch (ClassNotFoundException ce) {

			LOGGER.log(Level.SEVERE, "ClassNotFoundException  during Instantiation for " + classname, ce);

		}
		catch (InstantiationException ie) {

			LOGGER.log(Level.SEVERE, "InstantiationException During Instantiation  for " + classname, ie);
		}

		catch (IllegalAccessException ie) {

			LOGGER.log(Level.SEVERE, "IllegalAccessException During Instantiation  for " + classname, ie);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception During Instantiation  for " + classname, ex);

		}
		return implInstance;

	}
}
