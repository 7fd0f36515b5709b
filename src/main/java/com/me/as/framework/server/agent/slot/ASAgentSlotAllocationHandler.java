/*
 * Switches the agent slot machinery on or off as a scheduled task. When slots are disabled, it
 * turns off the ASAgentSlotRefreshTaskScheduler and passes reset values to the slot provider's
 * policy settings. When slots are enabled, it first obtains the ASAgentSlotProvider instance, then
 * turns the refresh scheduler on. It then hands ASAgentSlotRefreshTask to the scheduler to run
 * once in the background. The scheduler enters through executeTask(Properties), which reads the
 * disable flag from ASComponentUtil rather than from the properties. Exceptions are logged rather
 * than propagated.
 */
package com.me.as.framework.server.agent.slot;

import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.logger.ASSyMLogger;
import com.me.as.framework.server.scheduler.ASSchedulerExecutionInterface;
import com.me.as.framework.server.util.ASComponentUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class ASAgentSlotAllocationHandler implements ASSchedulerExecutionInterface
{
	private static final Logger LOGGER = Logger.getLogger("AgentSlotLogger");
	
	private static String sourceClass = "AgentSlotAllocationHandler";
	private static ASAgentSlotAllocationHandler asAgentSlotAllocationHandler = null;
	  
	 /**
	  * Creates the handler on the first call and returns the same instance afterwards.
	  */
	 public static ASAgentSlotAllocationHandler getInstance()
	 {
		 if(asAgentSlotAllocationHandler == null)
		 {
			asAgentSlotAllocationHandler = new ASAgentSlotAllocationHandler();
		 }
		 return asAgentSlotAllocationHandler;  
	 }
  
	/**
	 * The flag is a Boolean, so a null value fails when unboxed at the if. That failure lands in
	 * the catch below and is only logged, like any other.
	 */
	public void executeTask(Boolean asAgentSlotDisable) 
	{  
  		String sourceMethod = "executeTask";
		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n\n-------------------------------------------------------------------------------------------------");
		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n------------------INITIALIZING THE AGENTSLOTPROVIDER (AgentSlotAllocationHandler)-------------------");
		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n---------------------------------------------------------------------------------------------------\n");
	    try
	    {
	      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "starting of initialize()");
	      if(asAgentSlotDisable) {
	    	  // Disabling first stops the periodic refresh scheduler, then hands null and -1
	    	  // values to updateASAgentSlotPolicySettings.
	    	  ASApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, "ASAgentSlotRefreshTaskScheduler");
	    	  ASAgentSlotProvider.getInstance().updateASAgentSlotPolicySettings(null, -1, -1L);
	      }
	      else {
		      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "AgentSlotProvider.getInstance() - going to invoke first time");
		      // The provider instance is obtained here, before the refresh scheduler is switched
		      // on, so its first creation happens ahead of any scheduled refresh.
		      ASAgentSlotProvider asProvider = ASAgentSlotProvider.getInstance();
		      ASApiFactoryProvider.getSchedulerAPI().setSchedulerState(true, "ASAgentSlotRefreshTaskScheduler");
		      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "AgentSlotProvider.getInstance() - got the instance: " + asProvider);
		      // Besides enabling the periodic scheduler, one refresh is queued straight away in
		      // the background.
		      invokeRefreshAgentSlotTask();
	      }
	      
	      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n\n---------------------------------------------------------------------------------------");
	      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n------------------END OF AGENTSLOTPROVIDER(AgentSlotAllocationHandler)-------------------");
	      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "\n-----------------------------------------------------------------------------------------\n");
	    }
	    catch (Exception ex)
	    {
	      ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while initializing from AgentSlotAllocationHandler...", ex);
	    }
	}
  
  /**
   * Builds the task info map with the task name and the current time as schedulerTime, then
   * submits ASAgentSlotRefreshTask by class name. A submission failure is logged here and never
   * reaches executeTask.
   */
  private void invokeRefreshAgentSlotTask()
  {
    String sourceMethod = "invokeRefreshSlotTask";
    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Going to execute AgentSlotRefreshTask...");
    try
    {
      HashMap taskInfoMap = new HashMap();
      taskInfoMap.put("taskName", "AgentSlotRefreshTask");
      taskInfoMap.put("schedulerTime", System.currentTimeMillis());
      ASSyMLogger.debug(LOGGER, sourceClass, sourceMethod, "Task Info which is passed to Scheduler.executeAsynchronously(): " + 
        taskInfoMap);
      // The task gets an empty Properties object, so the map is its only input.
      Properties prop = new Properties();
      executeAsynchronously(ASAgentSlotRefreshTask.class.getName(), taskInfoMap, prop);
      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "AgentSlotRefreshTask is invoked in async mode");
    }
    catch (Exception ex)
    {
      ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while invoking AgentSlotRefreshTask.", ex);
    }
  }
  
  /**
   * Passes the class name, map and properties straight to the scheduler API, with null as the
   * fourth argument.
   */
  private void executeAsynchronously(String classname, HashMap taskinfo, Properties prop)
    throws Exception
  {
    ASApiFactoryProvider.getSchedulerAPI().executeAsynchronously(classname, taskinfo, prop, null);
  }

/**
 * Scheduler entry point; the passed properties are ignored and the flag comes from
 * ASComponentUtil.asAgentSlotDisable.
 */
@Override
public void executeTask(Properties prop) 
{
	executeTask(ASComponentUtil.asAgentSlotDisable);
}
}
