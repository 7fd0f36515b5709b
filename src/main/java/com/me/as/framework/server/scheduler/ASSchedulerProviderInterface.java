/*
 * Scheduler control used by the framework: named schedulers are enabled or disabled, and tasks are
 * run by class name.
 */
package com.me.as.framework.server.scheduler;

import java.util.HashMap;
import java.util.Properties;

/**
 * The host's scheduler. The implementation is chosen by the AS_SCHEDULER_CLASSNAME key through
 * ASApiFactoryProvider.getSchedulerAPI.
 */
public interface ASSchedulerProviderInterface {
	/**
	 * ASAgentSlotTest sees isSchedulerDisabled follow the state set for the slot refresh
	 * scheduler.
	 */
	void setSchedulerState(boolean enable, String schedulerName);

	boolean isSchedulerDisabled(String schedulerName);

	/**
	 * Runs the named ASSchedulerExecutionInterface class on another thread. The callers pass null
	 * as the last argument.
	 */
	void executeAsynchronously(String className, HashMap taskInfo, Properties props, Object extra) throws Exception;
}
