/*
 * Keeps one applied agent slot policy row in ASAgentSlotInfoApplied and builds ASMinuteSlot and
 * ASSecondSlot rows from it. It then gives each resource a refresh offset in milliseconds taken
 * from the least loaded slot. initialize and updateASAgentSlotPolicySettings write the policy row
 * when needed. setAppliedValuesToInstanceVariables then reloads the shared bean and copies its
 * values into fields that generateSlots and the offset maths read, so that reload has to run
 * before slots are generated or offsets computed. getRefreshOfset picks a slot through
 * getNextFreeSlot, which raises the client counts in a transaction, and records the resource to
 * slot link through updateResourceToClientSlot, all while holding the static SLOT_TABLES_LOCK.
 */
package com.me.as.framework.server.agent.slot;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.logger.ASSyMLogger;
import com.me.as.framework.server.util.ASDBUtil;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.Status;

/**
 * Instances come from getInstance, which lets the init handler build the provider. The public
 * constructor only creates the listener list, so every field stays zero until initialize or a
 * policy update reloads the values.
 */
public class ASAgentSlotProvider {

    private static String sourceClass = "ASAgentSlotProvider";
    /**
     * Set to true by initialize whenever it ends without an exception, its early returns included;
     * nothing in this class sets it back to false.
     */
    public static boolean isInitialized = false;
    /**
     * Singleton filled on the first getInstance call with whatever the init handler returns; a
     * null result makes the next call ask the handler again.
     */
    private static ASAgentSlotProvider slotProvider = null;
	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger("ASAgentSlotLogger"); 
	/**
	 * Static monitor shared by every instance, held by getRefreshOfset and
	 * updateASAgentSlotPolicySettings so slot allocation never interleaves with a policy rewrite
	 * of the slot tables. Built with new Integer, so it is its own object rather than a cached
	 * boxed value that other code could also lock.
	 */
	private static final Integer SLOT_TABLES_LOCK = new Integer(1);
	/**
	 * Notified through invokeListener(null) after initialize stores a fresh policy row and after
	 * every successful policy update.
	 */
	private final List<ASAgentSlotMetaInfoModifiedListener> metaInfoModifiedListeners;
	/**
	 * The same bean object is reloaded by setAppliedValuesToInstanceVariables and handed to every
	 * listener.
	 */
	private final ASAgentSlotInfoBean agentSlotInfoBean = new ASAgentSlotInfoBean();

    /**
     * Copied from the bean's minute slot count and logged as REFRESH_INTERVAL. generateSlots
     * creates this many ASMinuteSlot rows, and the policy update falls back to it when no refresh
     * interval is passed.
     */
    private int minuteSlotCount;

    /**
     * Number of ASSecondSlot rows generateSlots creates under each minute slot.
     */
    private int secondSlotCount;

    private int slotExpiryInterval; 
    
    /**
     * Length of one refresh cycle. Both offset calculations take the elapsed time modulo this
     * value, so a zero here makes them throw ArithmeticException.
     */
    private long policyIntervalInMS;
    /**
     * Anchor of the cycle grid: cycles start at this time plus whole multiples of
     * policyIntervalInMS.
     */
    private long policyStartTime;  // Initial Policy start time
    
    private long minuteSlotResetTime; // Time during which the minute slots have been reset
    private long agentSlotModTime; // Time at which modifications to the agent slot settings have been done
    
    public ASAgentSlotProvider() {
    	final String sourceMethod = "ASAgentSlotProvider";
        ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Creating instance...");
        this.metaInfoModifiedListeners = new ArrayList<>();
    }

    /**
     * Synchronized so only one thread asks the init handler to build the provider; the handler is
     * passed the current null reference and its result is cached.
     */
    public static synchronized ASAgentSlotProvider getInstance(){
    	if(slotProvider == null) {
    		slotProvider = ASApiFactoryProvider.getAgentSlotInitHandler().initializationHandler(slotProvider);
        }
        return slotProvider;
    }
    
	/**
	 * The new listener gets the current bean at once; if that call throws, the listener stays
	 * registered.
	 */
	public void addListener(ASAgentSlotMetaInfoModifiedListener metaListener) throws Exception {
		metaInfoModifiedListeners.add(metaListener);
		invokeListener(metaListener);
	}

	public void removeListener(ASAgentSlotMetaInfoModifiedListener metaListener) {
		metaInfoModifiedListeners.remove(metaListener);
	}
	
	/**
	 * With a listener given, only that one is called; with null, every registered listener is
	 * called in list order, and an exception from one stops the rest.
	 */
	public void invokeListener(ASAgentSlotMetaInfoModifiedListener metaListener) throws Exception {
		if (metaListener != null) {
			metaListener.metadataInfoModified(agentSlotInfoBean);
    		return;
		}
    	for (ASAgentSlotMetaInfoModifiedListener listener : metaInfoModifiedListeners) {
			listener.metadataInfoModified(agentSlotInfoBean);
		}
	}

    /**
     * Has three paths. If an applied row exists, it only loads the fields, with no slot generation
     * and no listener call. If there is no default row either, it loads the fields and generates
     * slots only when none exist. Otherwise it builds an applied row from the defaults, rebuilds
     * the slots and notifies all listeners. Exceptions are logged and swallowed, so a failure
     * shows only as isInitialized staying false.
     */
    public void initialize() {
    	final String sourceMethod = "initialize";
        ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "initialize invoked...");
        boolean errorOccurred = false;
        Row appliedRow = null;
    	// One timestamp feeds all three time columns, so they describe the same instant in their
    	// different units.
    	long currentTime = System.currentTimeMillis();
        try {
			Persistence persistence = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            DataObject appliedDO = persistence.get("ASAgentSlotInfoApplied", (Criteria) null);
            if(!appliedDO.isEmpty()) {
            	appliedRow = appliedDO.getRow("ASAgentSlotInfoApplied");
        		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "ASAgentSlotInfoApplied - table is already populated. "
        				+ "No action is required to perform. appliedRow: "+appliedRow);
        		setAppliedValuesToInstanceVariables();
        		return;
            }
            ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "ASAgentSlotInfoApplied - table is empty. "
            		+ "Going to add the values from default settings.");
            String slotInfoDefaultTblName = "ASAgentSlotInfoDefault";
            DataObject defaultDO = persistence.get(slotInfoDefaultTblName, (Criteria) null);
            if(defaultDO.isEmpty()) {
            	ASSyMLogger.warning(LOGGER, sourceClass, sourceMethod, "Default values are not present. Stick with old values. "
            			+ "May result in unexpected behavior in agent slot allocation...");
            	setAppliedValuesToInstanceVariables();
        		// true keeps any existing minute slots; rows are only built when the table is
        		// empty.
        		generateSlots(true);
            	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Going to return from initialize() as the default values is empty.");
            	return;
            }
            Row defaultRow = defaultDO.getRow(slotInfoDefaultTblName);
            ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Row "+slotInfoDefaultTblName+ " retrieved from DB is: "+defaultRow);
            // Only the two intervals come from the default row; every time column is filled from
            // currentTime.
            appliedRow = new Row("ASAgentSlotInfoApplied");
            appliedRow.set("REFRESH_INTERVAL", defaultRow.get("REFRESH_INTERVAL"));
            appliedRow.set("SLOT_EXPIRY_INTERVAL", defaultRow.get("SLOT_EXPIRY_INTERVAL"));
            
            // POLICY_START_TIME keeps milliseconds because the offset maths subtract it from
            // System.currentTimeMillis, while the other two times are stored in seconds, for
            // example 123456789 ms becomes 123456.
            appliedRow.set("POLICY_START_TIME", new Long(currentTime)); // in MS
            appliedRow.set("LAST_POLICY_RESET_TIME", new Long(currentTime/1000)); // in seconds

            appliedRow.set("AGENT_SLOT_LAST_MOD_TIME", new Long(currentTime/1000)); // in seconds
            appliedDO.addRow(appliedRow);
            persistence.add(appliedDO);
    		// The fields must be loaded before generateSlots, which reads minuteSlotCount and
    		// secondSlotCount to size the tables.
    		setAppliedValuesToInstanceVariables();
    		// false forces a rebuild: any slot rows already present are removed first, then
    		// recreated.
    		generateSlots(false);
    		invokeListener(null);
        }
        catch (Exception ex) {
            ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while initializing the ASAgentSlotProvider", ex);
            errorOccurred = true;
        }
        finally {
            if (!errorOccurred) {
                isInitialized = true;
            }
        }
    }
    
	/**
	 * Writes new refresh and expiry values to the applied row, creating the row if absent, then
	 * reloads the fields and either disables or builds the slots. A null refreshInterval keeps the
	 * current minuteSlotCount, a null agentSlotModTime becomes the current time in seconds, and an
	 * agentSlotModTime of -1 marks the slots as disabled. Failures are logged and rethrown, and
	 * listeners are notified only when every earlier step succeeded.
	 */
	public void updateASAgentSlotPolicySettings(Integer refreshInterval, Integer slotExpiryInterval, Long agentSlotModTime) throws Exception{
		final String sourceMethod = "updateASAgentSlotPolicySettings";
		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, 
				"Invoked with values - Refresh Interval "+refreshInterval+" Slot Expiry Interval " 
						+ ""+slotExpiryInterval+" Agent Slot Modified time "+agentSlotModTime);
		// Held across the table rebuild and the field reload, as getRefreshOfset holds it.
		synchronized (SLOT_TABLES_LOCK) {
		try {
			// Starts true so existing slots are kept; it turns false when the row is newly created
			// or the refresh interval changes, which makes generateSlots rebuild.
			boolean generateSlotsOnlyIfEmpty = true;
			long currentTime = System.currentTimeMillis();
			Persistence persistence = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
			if(refreshInterval == null) {
				refreshInterval = new Integer(minuteSlotCount);
			}
			// Holds seconds, like the stored column, and doubles as the disable flag checked
			// below; a -1 is stored unchanged in AGENT_SLOT_LAST_MOD_TIME.
			Long lastModTime = agentSlotModTime;
			if(lastModTime == null) {
				lastModTime = currentTime/1000;
			}
			DataObject appliedDO = persistence.get("ASAgentSlotInfoApplied", (Criteria) null);
			Row appliedRow = null;
			if(appliedDO.isEmpty()) {
	    		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "ASAgentSlotInfoApplied - table is empty. Going to add the values from default settings.");
	    		appliedRow = new Row("ASAgentSlotInfoApplied");
				appliedRow.set("REFRESH_INTERVAL", refreshInterval);
				appliedRow.set("SLOT_EXPIRY_INTERVAL", slotExpiryInterval);
				// On a new row LAST_POLICY_RESET_TIME takes lastModTime rather than the current
				// time, so with agentSlotModTime -1 both stored times are -1.
				appliedRow.set("POLICY_START_TIME", currentTime);
				appliedRow.set("LAST_POLICY_RESET_TIME", lastModTime); // in seconds

	            appliedRow.set("AGENT_SLOT_LAST_MOD_TIME", lastModTime);
	            appliedDO.addRow(appliedRow);
				persistence.add(appliedDO);
				// generate slots if the the table is empty...
    			generateSlotsOnlyIfEmpty = false;
			}
			else {
				ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "ASAgentSlotInfoApplied - table is not empty. Going to update the values from default settings.");
				appliedRow = appliedDO.getRow("ASAgentSlotInfoApplied");
				int newRefreshInterval = refreshInterval;
	           	int newSlotExpInterval = slotExpiryInterval;
	               
	        	// Compared as unboxed ints. With 10 applied and 10 passed, the slots are kept;
	        	// with 10 applied and 15 passed, LAST_POLICY_RESET_TIME is reset to now and the
	        	// slots are rebuilt.
	        	int appliedRefreshInterval = (Integer) appliedRow.get("REFRESH_INTERVAL");
	        	int appliedSlotExpInterval = (Integer) appliedRow.get("SLOT_EXPIRY_INTERVAL");
	            if(newRefreshInterval != appliedRefreshInterval) {
	               	appliedRow.set("REFRESH_INTERVAL", newRefreshInterval);
	               	appliedRow.set("LAST_POLICY_RESET_TIME", currentTime/1000); // in seconds
	               	// refresh interval is modified, so generate the slots again...
	               	generateSlotsOnlyIfEmpty = false;
	            }
	            // An expiry change alone is saved but does not trigger a slot rebuild.
	            if(newSlotExpInterval != appliedSlotExpInterval) {
	               	appliedRow.set("SLOT_EXPIRY_INTERVAL", new Integer(newSlotExpInterval));
	            }
                // Written on every update, even when neither interval changed.
                appliedRow.set("AGENT_SLOT_LAST_MOD_TIME", lastModTime);
	            appliedDO.updateRow(appliedRow);
	            persistence.update(appliedDO);
			}
    		// Reloaded before disabling or generating, so generateSlots sizes the tables from the
    		// reloaded counts.
    		setAppliedValuesToInstanceVariables();
    		// check if this update is disabling the slots...
    		// if so, remove all the client slots so that no slots will be generated
    		if(lastModTime == -1) { // this is slot disabling scenario
    			// generateSlots is skipped on this path; if no minute slot row is left,
    			// getNextFreeSlot returns null and getRefreshOfset returns -1.
    			removeAllClientSlots();
    			// now stop the slot refresher task scheduler
    			ASApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, "ASAgentSlotRefreshTaskScheduler");
    		}
    		else {
    			// start the slot refresher task scheduler (if it is not already running)
    			if(ASApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled("ASAgentSlotRefreshTaskScheduler")) {
        			// Switched on only when reported disabled, so a running scheduler is left
        			// alone.
        			ASApiFactoryProvider.getSchedulerAPI().setSchedulerState(true, "ASAgentSlotRefreshTaskScheduler");
    			}    			
        		// With the flag still true, this does nothing whenever minute slot rows already
        		// exist.
        		generateSlots(generateSlotsOnlyIfEmpty);
    		}
			// Reached on both the disable and enable paths, so listeners are also told of disabled
			// settings.
			invokeListener(null);
		}
        catch (Exception ex) {
                ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while updating the table ASAgentSlotInfoApplied. ", ex);
                throw ex;
            }
		}
	}
    
    /**
     * Calls setAgentSlotInfo on the shared bean, then copies its values into this provider's
     * fields; the getters and offset maths read only these copies, which change only when this
     * runs.
     */
    private void setAppliedValuesToInstanceVariables() {
    	final String sourceMethod = "setAppliedValuesToInstanceVariables";
        ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Setting Agent slot info values in local variable");
		agentSlotInfoBean.setAgentSlotInfo();
        minuteSlotCount = agentSlotInfoBean.getMinuteSlotCount();
        secondSlotCount = agentSlotInfoBean.getSecondSlotCount();
        slotExpiryInterval = agentSlotInfoBean.getSlotExpiryInterval();
        policyIntervalInMS = agentSlotInfoBean.getPolicyIntervalInMS();
        
        policyStartTime = agentSlotInfoBean.getPolicyStartTime();
        minuteSlotResetTime = agentSlotInfoBean.getMinuteSlotResetTime();
        agentSlotModTime = agentSlotInfoBean.getAgentSlotModTime();
                
        ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "===============================================");
        ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "REFRESH_INTERVAL     : "+minuteSlotCount);
        ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "SLOT_EXPIRY_INTERVAL : "+slotExpiryInterval);
        ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "policyStartTime      : "+policyStartTime+"");
        ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "policyIntervalInMS   : "+policyIntervalInMS);
        ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "===============================================");
    }
    
    public int getMinuteSlotCount() {
        return this.minuteSlotCount;
    }
    
    public int getSecondSlotCount() {
        return this.secondSlotCount;
    }
    
    public int getSlotExpiryInterval() {
        return this.slotExpiryInterval;
    }
    
    public long getInitialPolicyStartTime() {
        return this.policyStartTime;
    }

    /**
     * With start 0, interval 60000 and now 150000, 30000 ms have passed in the current cycle,
     * which began at 120000, so 180000 is returned. For a time before policyStartTime, Java's
     * negative remainder yields a boundary one cycle past the next one.
     */
    public long getNextPolicyStartTime() {
		long currTime = System.currentTimeMillis();
		long currRefreshCycleTime = (currTime - this.policyStartTime) % this.policyIntervalInMS;
		long currRefreshCycleStartTime = currTime - currRefreshCycleTime;
		long nextRefreshCycleStartTime = currRefreshCycleStartTime + this.policyIntervalInMS;
		return nextRefreshCycleStartTime;
    }
        
    public long getPolicyInterval() {
        return this.policyIntervalInMS;
    }
    
    /**
     * A null id returns -1 without touching any slot; otherwise the current time is read once here
     * and passed down.
     */
    public long getRefreshOfset(Long uniqueId) throws Exception {
    	final String sourceMethod = "getRefreshOfset";
    	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "getRefreshOfSet invoked for unique ID: " + uniqueId);
        long actualofset = -1;
        long currTime = System.currentTimeMillis();
        try {
        	if(uniqueId != null) {
        		actualofset = getRefreshOfset(uniqueId, currTime);
        	}
            return actualofset;
        } 
        catch (Exception ex) {
               ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while getting policy ofset for Unique ID: " + uniqueId, ex);
               throw ex;
        }
    }
    
    /**
     * Returns the delay in milliseconds from currTime until the resource's refresh, or -1 when no
     * slot can be taken. The slot's moment in a cycle is its SECOND_SLOT_ID in seconds plus its
     * sub-second offset. The time left in the current cycle is added to that, and the result is
     * moved into the range from half to one and a half intervals.
     */
    public long getRefreshOfset(Long uniqueId, long currTime) throws Exception{
    	final String sourceMethod = "getRefreshOfset";
    	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Invoked with resourceId: "+uniqueId+" currTime: "+currTime);
        long actualofset = -1;
		ASClientSlot cSlot = null;
        synchronized (SLOT_TABLES_LOCK) {
           try {
               cSlot = getNextFreeSlot();
               if(cSlot != null) {
           		// With interval 600000, secondSlot 5 and currOfset 400, allocatedSecMs is 5400; if
           		// 100000 ms of the cycle have passed, the value is 600000 - 100000 + 5400 =
           		// 505400, which lies between 300000 and 900000 and is kept.
           		long allocatedSecMs = (cSlot.secondSlot * 1000L) + cSlot.currOfset;
           		long passedTimeInCurrentRefreshCycle = ((currTime - this.policyStartTime) % this.policyIntervalInMS);
           		long actualAllocatedSecMS = this.policyIntervalInMS - passedTimeInCurrentRefreshCycle + allocatedSecMs;
           		actualofset = actualAllocatedSecMS;
           		// With 590000 ms passed, secondSlot 3 and currOfset 400, the raw 13400 is under
           		// 300000, so a full interval is added, giving 613400, the same slot moment one
           		// cycle later.
           		if(actualofset < (this.policyIntervalInMS/2)) {
           			// it is before 50% of the refresh interval. Add the refresh interval value to push it to the next cycle
               		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Computed Ofset falls below 50% of the refresh interval for resource id: "+uniqueId+" actualofset: "+actualofset);
	                actualofset += this.policyIntervalInMS;
                    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Computed Ofset after adding the refresh interval for resource id: "+uniqueId+" actualofset: "+actualofset);
           		}
           		else if(actualofset > this.policyIntervalInMS + (this.policyIntervalInMS/2)) {
           			// it is past the 150% of the refresh interval. Reduce the Policy Interval from the Ofset.
               		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Computed Ofset falls more than 150% of the refresh interval for resource id: "+uniqueId+" actualofset: "+actualofset);
                    // With interval 60000, nothing passed, secondSlot 40 and offset 400, the raw
                    // 100400 exceeds 90000, so 60000 is taken off, giving 40400.
                    actualofset = actualofset - this.policyIntervalInMS;
                    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Computed Ofset after subracting the refresh interval for resource id: "+uniqueId+" actualofset: "+actualofset);
           		}
           		else {
               		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Computed Ofset for resource id: "+uniqueId+" actualofset: "+actualofset);
           		}
                // The counts were already raised and committed by getNextFreeSlot; if recording
                // the resource throws, the catch below asks the cleanup processor to free the
                // slot.
                cSlot.resourceId = uniqueId;
               	updateResourceToClientSlot(cSlot);
               	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Allocated ClientSlot for resourceId: "+uniqueId+" with ClientSlot: "+cSlot);
               }
               else {
               	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Unable to allocate ClientSlot for resourceId: "+uniqueId);
               }
           }
           catch (Exception ex) {
               ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while getting policy ofset for resourceId: "+uniqueId, ex);
               // cSlot is still null when getNextFreeSlot itself failed; its own transaction was
               // rolled back, so nothing needs freeing then.
               if(cSlot != null) {
           		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Going to free the slot allocated ClientSlot: "+ cSlot);
           		ASAgentSlotCleanUpProcessor.getInstance().freeTheSlotAssignedForResource(new Long(cSlot.secondSlot), new Long(cSlot.resourceId));
               }
               throw ex;
           }
        }
       	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod,"Resource Id=" + uniqueId + "\tcurrentTime=");
       	return actualofset;

    }

    /**
     * Takes the minute slot first in ascending CLIENT_COUNT order, then that minute's second slot
     * ordered the same way. In one transaction it raises both counts by one and stores the new
     * sub-second offset, and it returns null only when no minute row exists. Counts are read
     * before the transaction begins and written back as read value plus one, so callers hold
     * SLOT_TABLES_LOCK.
     */
    private ASClientSlot getNextFreeSlot() throws Exception {
    	final String sourceMethod = "getNextFreeSlot";
    	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "getNextFreeSlot() is invoked");
    	ASClientSlot cSlot = new ASClientSlot();
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
        try {
	        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ASMinuteSlot"));
	        Column  selCol  = Column.getColumn(null,"*");        
	        sQuery.addSelectColumn(selCol);
	        sQuery.addSortColumn(new SortColumn(Column.getColumn("ASMinuteSlot", "CLIENT_COUNT"), true));
	        Range range = new Range(0, 1);
	        sQuery.setRange(range);
	
	        DataObject dO = persistence.get(sQuery);
	        Row mRow = dO.getRow("ASMinuteSlot");
	        // No minute slot exists when the slots are disabled or the refresh interval is 0.
	        if(mRow == null) {
	        	return null;
	        }
	        Long minSlotId = (Long) mRow.get("MINUTE_UNIQUE_ID");
	        
	        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ASSecondSlot"));
	        selCol  = Column.getColumn(null,"*");        
	        subQuery.addSelectColumn(selCol);
	        subQuery.addSortColumn(new SortColumn(Column.getColumn("ASSecondSlot", "CLIENT_COUNT"), true));
	        // Matches ASSecondSlot.MINUTE_UNIQUE_ID against the chosen minute row's
	        // MINUTE_UNIQUE_ID, the column generateSlots uses to link second slots.
	        Criteria secCri = new Criteria(Column.getColumn("ASSecondSlot", "MINUTE_UNIQUE_ID"), minSlotId, 0);
	        subQuery.setCriteria(secCri);
	        range = new Range(0, 1);
	        subQuery.setRange(range);
	
	        DataObject subDO = persistence.get(subQuery);
	        Row sRow = subDO.getRow("ASSecondSlot");
	        Long secSlotId = (Long) sRow.get("SECOND_SLOT_ID");
	        Integer lastOfset = (Integer) sRow.get("LAST_OFSET");
	        cSlot.minuteSlot = minSlotId;
	        cSlot.secondSlot = secSlotId;
	        cSlot.lastOfset = lastOfset.longValue();
	        // Offsets step by 400 ms and wrap below 1000, so starting from 0 successive clients of
	        // one second slot get 400, 800, 200, 600, 0, then 400 again.
	        cSlot.currOfset = cSlot.lastOfset + 400;
	        if(cSlot.currOfset >= 1000) {
	        	cSlot.currOfset %= 1000;
	        }
	        try {
	        	// Both counts and the offset are committed together; on failure the rollback
	        	// leaves neither count raised.
	        	ASDBUtil.getUserTransaction().begin();
            	Integer minSlotCount = (Integer) mRow.get("CLIENT_COUNT");
            	mRow.set("CLIENT_COUNT", minSlotCount + 1);
            	dO.updateRow(mRow);
            	dO = persistence.update(dO);
            	Integer secSlotCount = (Integer) sRow.get("CLIENT_COUNT");
            	sRow.set("CLIENT_COUNT", secSlotCount + 1);
            	sRow.set("LAST_OFSET", cSlot.currOfset);
            	subDO.updateRow(sRow);
            	subDO = persistence.update(subDO);
            	ASDBUtil.getUserTransaction().commit();
            	return cSlot;
	        }
	        catch (Exception ex) {
	        	ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while updating slot values in DB. ASMinuteSlot Row: "+mRow+" ASSecondSlot Row: "+sRow, ex);
               	ASDBUtil.getUserTransaction().rollback();
               	throw ex;
	        }
        } 
        catch (Exception ex) {
               ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while getting next free slot", ex);
               throw ex;
        }
     }
    
    
    /**
     * Rebuilds the slot tables from minuteSlotCount and secondSlotCount. With generateOnlyIfEmpty
     * true and minute rows present it returns at once; otherwise it removes existing slots first,
     * then adds fresh rows, all with CLIENT_COUNT 0.
     */
    public void generateSlots(boolean generateOnlyIfEmpty) throws Exception {
    	final String sourceMethod = "generateSlots";
    	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "generateSlots() is invoked with generateOnlyIfEmpty="+generateOnlyIfEmpty);
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
        try {
            // Only minute rows are counted; the second slot table is not checked.
            int recordCount = ASDBUtil.getRecordCount("ASMinuteSlot", "MINUTE_SLOT_ID", null);
            if ((recordCount > 0) && (generateOnlyIfEmpty)) {
            	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod,"Since the ASMinuteSlot record count: "+recordCount+" is > 0 & generateOnlyIfEmpty = true, no need to generate the slots now. Returning from here...");
                return;
            }
            if(recordCount > 0) { // if it here, generateOnlyIfEmpty will be false
            	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Going to remove all the client slots...");
                removeAllClientSlots();
            }
        	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Going to populate the ASMinuteSlot and ASSecondSlot entries freshly...");
            DataObject mSlotDO = persistence.constructDataObject();
        	for(int min=1; min<=minuteSlotCount; min++) {
	            Row mRow = new Row("ASMinuteSlot");
	            mRow.set("MINUTE_SLOT_ID", new Long(min));
	            mRow.set("CLIENT_COUNT", new Integer(0));
	            mSlotDO.addRow(mRow);
	        }
            try {
        		// A transaction is begun only if none is active, but it is committed either way,
        		// so a transaction the caller already opened is committed here too.
        		if(ASDBUtil.getUserTransaction().getStatus() == Status.STATUS_NO_TRANSACTION) {
                    ASDBUtil.getUserTransaction().begin();
        		}
	            persistence.add(mSlotDO);
	            ASDBUtil.getUserTransaction().commit();
            }
            catch(Exception ex) {
               ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while generating slots. \nMinuteSlotDO: "+mSlotDO, ex);
               ASDBUtil.getUserTransaction().rollback();
               throw ex;
            }
            // Second slot ids run across all minutes: with minuteSlotCount 3 and secondSlotCount
            // 4, minute 1 gets SECOND_SLOT_ID 1 to 4, minute 2 gets 5 to 8, and minute 3 gets 9 to
            // 12. getRefreshOfset reads these ids as seconds into the cycle.
            DataObject sSlotDO = persistence.constructDataObject();
            int sec = 1;
            for(int m=1; m<=minuteSlotCount; m++) {
                Criteria minUniqueCriteria = new Criteria(Column.getColumn("ASMinuteSlot", "MINUTE_SLOT_ID"), Integer.valueOf(m), 0);
            	// Each minute row is read back for its MINUTE_UNIQUE_ID, which the rows built
            	// above never set, so the minute insert has to be committed before this loop.
            	DataObject minuteSlotDO = persistence.get("ASMinuteSlot", minUniqueCriteria);
	            Row mRow = minuteSlotDO.getRow("ASMinuteSlot");
	            for(int s=1; s<=secondSlotCount; s++) {
	            	Row sRow = new Row("ASSecondSlot");
		            sRow.set("SECOND_SLOT_ID", new Long(sec));
		            sRow.set("MINUTE_UNIQUE_ID", mRow.get("MINUTE_UNIQUE_ID"));
		            sRow.set("CLIENT_COUNT", new Integer(0));
		            sSlotDO.addRow(sRow);
		            sec++;
	            }
        	}

        	try {
                // Unlike the minute insert, this begins a transaction without checking the current
                // status.
                ASDBUtil.getUserTransaction().begin();
                persistence.add(sSlotDO);
	            ASDBUtil.getUserTransaction().commit();
            }
            catch(Exception ex) {
                ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while generating slots. \nSecondSlotDO: "+sSlotDO, ex);
            	ASDBUtil.getUserTransaction().rollback();
                throw ex;
            }
        }
        catch (Exception ex) {
               ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while generating slots", ex);
               throw ex;
        }
    }
     
    /**
     * Keeps one ASResourceToSecondSlot row per resource, keyed by SLOT_UNIQUE_ID holding the
     * resource id and pointing at the second slot's SECOND_UNIQUE_ID. A first allocation inserts
     * the row. A repeat allocation repoints it and lowers the old slot's count by one, because
     * getNextFreeSlot has already counted the resource in the new slot.
     */
    private void updateResourceToClientSlot(ASClientSlot cSlot) throws Exception {
    	final String sourceMethod = "updateResourceToClientSlot";
    	ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "updateResourceToClientSlot() is invoked with ClientSlot: "+cSlot);
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
        try {
        	Criteria cri = new Criteria(Column.getColumn("ASResourceToSecondSlot", "SLOT_UNIQUE_ID"), new Long(cSlot.resourceId), 0);
        	DataObject resultDO = persistence.get("ASResourceToSecondSlot", cri);
        	
            Criteria secondSlotCriteria = new Criteria(Column.getColumn("ASSecondSlot", "SECOND_SLOT_ID"), new Long(cSlot.secondSlot), 0);
        	DataObject secondSlotDO = persistence.get("ASSecondSlot", secondSlotCriteria);
            Row sRow = secondSlotDO.getRow("ASSecondSlot");
            if(resultDO.isEmpty()) {
        		Row relRow = new Row("ASResourceToSecondSlot");
            	relRow.set("SLOT_UNIQUE_ID", new Long(cSlot.resourceId));
            	relRow.set("SECOND_UNIQUE_ID", sRow.get("SECOND_UNIQUE_ID"));
            	relRow.set("ALLOCATION_TIME", new Long(System.currentTimeMillis())); // in MS
            	resultDO.addRow(relRow);
            	resultDO = persistence.add(resultDO);
        	}
        	else {
        		Row relRow = resultDO.getRow("ASResourceToSecondSlot");
           		Long secSlotIdOld = (Long) relRow.get("SECOND_UNIQUE_ID");
        		relRow.set("SECOND_UNIQUE_ID", sRow.get("SECOND_UNIQUE_ID"));
            	relRow.set("ALLOCATION_TIME", new Long(System.currentTimeMillis())); // in MS
            	resultDO.updateRow(relRow);
            	resultDO = persistence.update(resultDO);
        		// new slot is allocated. So, decrease the client count in the old slot by 1
        		ASAgentSlotCleanUpProcessor.getInstance().reduceClientCountForSlot(secSlotIdOld, 1);
        	}
        } 
        catch (Exception ex) {
               ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while updating updating ResourceToClientSlot", ex);
               throw ex;
        }
        
    }

    /**
     * Deletes through DataAccess with a criterion comparing ASMinuteSlot.MINUTE_SLOT_ID to 0;
     * generateSlots numbers minute slots from 1. Used before a rebuild in generateSlots and when a
     * policy update disables the slots.
     */
    private void removeAllClientSlots() throws Exception {
    	final String sourceMethod = "removeAllClientSlots";
		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "removeAllClientSlots() is invoked...");
        try {
        	Criteria cri = new Criteria(Column.getColumn("ASMinuteSlot", "MINUTE_SLOT_ID"), new Integer(0), 4);
        	DataAccess.delete(cri);
        } 
        catch (Exception ex) {
               ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while removing all client slots.", ex);
               throw ex;
        }
    }

	/**
	 * Shows the slot counts and cycle values that the offset maths use; the expiry and reset times
	 * are left out.
	 */
	@Override
	public String toString() {
		return "minuteSlotCount=" + minuteSlotCount + ";secondSlotCount=" + secondSlotCount + ";policyStartTime=" + policyStartTime + ";policyIntervalInMS=" + policyIntervalInMS;
	}


}
