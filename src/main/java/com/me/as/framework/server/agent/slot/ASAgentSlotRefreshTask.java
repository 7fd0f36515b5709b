/*
 * Scheduled task that first releases the slots of agents whose last contact is too old and then
 * rewrites the allocation report, so the report shows the state after clean-up.
 */
package com.me.as.framework.server.agent.slot;

import com.me.as.framework.server.logger.ASSyMLogger;
import com.me.as.framework.server.scheduler.ASSchedulerExecutionInterface;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * Run by the ASAgentSlotRefreshTaskScheduler: frees the slots of agents gone silent, then writes
 * the slot allocation report.
 */
public class ASAgentSlotRefreshTask implements ASSchedulerExecutionInterface {

	private static final Logger LOGGER = Logger.getLogger("ASAgentSlotLogger");
	private static String sourceClass = "ASAgentSlotRefreshTask";

	@Override
	public void executeTask(Properties props) {
		String sourceMethod = "executeTask";
		// A failure in either step is logged and does not reach the scheduler; if clean-up throws,
		// the report is not written on this run.
		try {
			ASAgentSlotCleanUpProcessor.getInstance().cleanUpTheSlots();
			ASAgentSlotLoggingUtil.getInstance().logCurrentSlotAllotment();
		}
		catch (Exception ex) {
			ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while refreshing the agent slots.", ex);
		}
	}
}
