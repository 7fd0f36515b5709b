/*
 * Contract for the tasks the scheduler runs, with Properties as input.
 */
package com.me.as.framework.server.scheduler;

import java.util.Properties;

/**
 * A task that the scheduler runs.
 */
public interface ASSchedulerExecutionInterface {
	void executeTask(Properties props);
}
