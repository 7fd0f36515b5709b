/*
 * Holds a mutable global switch for agent slot allocation.
 */
package com.me.as.framework.server.util;

public class ASComponentUtil {

	/**
	 * Set by the host; ASAgentSlotAllocationHandler reads it on every run.
	 */
	public static Boolean asAgentSlotDisable = Boolean.FALSE;
}
