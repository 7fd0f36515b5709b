// Stand-in for the host server's scheduler, which cannot be had: keeps each named scheduler's on or
// off state, and runs a task class on a thread of its own. It schedules nothing by time.
package com.me.as.framework.server.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ASHostScheduler implements ASSchedulerProviderInterface {
    private final Map<String, Boolean> schedulerStates = new ConcurrentHashMap<>();

    public void setSchedulerState(boolean enable, String schedulerName) {
        schedulerStates.put(schedulerName, enable);
    }

    /** A scheduler never set is disabled. */
    public boolean isSchedulerDisabled(String schedulerName) {
        return !schedulerStates.getOrDefault(schedulerName, false);
    }

    public void executeAsynchronously(String className, HashMap taskInfo, Properties props, Object extra) throws Exception {
        ASSchedulerExecutionInterface task = (ASSchedulerExecutionInterface) Class.forName(className).getDeclaredConstructor().newInstance();
        new Thread(() -> task.executeTask(props), String.valueOf(taskInfo.get("taskName"))).start();
    }
}
