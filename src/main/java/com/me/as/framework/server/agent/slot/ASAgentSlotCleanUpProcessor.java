/*
 * Frees agent slots whose agents stopped contacting the server and keeps slot client counts in
 * line with the slot mappings. cleanUpTheSlots, holding a class-wide lock, computes a cutoff time
 * from the provider's slot expiry and policy interval. It asks ASAgentSlotLoggingUtil for the
 * expired ASResourceToSecondSlot rows, deletes the mappings of agents whose ASAgentContact time
 * falls past the cutoff, and then lowers each ASSecondSlot CLIENT_COUNT by the number of mappings
 * it lost. Separately, freeTheSlotAssignedForResource releases a single resource's mapping and
 * decrements its second and minute slot counts. updateClientCountForAllSlots zeroes all second
 * slot counts and then runs stored statements 9003 and 9004.
 */
package com.me.as.framework.server.agent.slot;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.logger.ASSyMLogger;
import com.me.as.framework.server.sql.ASSQLProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class ASAgentSlotCleanUpProcessor 
{
	public static ASAgentSlotCleanUpProcessor agentSlotCleanUpProcessor = null;
	
	private static final Logger LOGGER = Logger.getLogger("ASAgentSlotCleanUpProcessor");
	
	private static String sourceClass = "ASAgentSlotCleanUpProcessor";
	/**
	 * Built with new Integer rather than Integer.valueOf, so the monitor is a distinct object and
	 * not the cached Integer 1 that other code could also lock on.
	 */
	private static final Integer SLOT_TABLES_LOCK = new Integer(1);
	
	public static ASAgentSlotCleanUpProcessor getInstance()
    {
        if(agentSlotCleanUpProcessor == null)
        {
        	agentSlotCleanUpProcessor = new ASAgentSlotCleanUpProcessor();
        }
        return agentSlotCleanUpProcessor;
    }
	
	/**
	 * Runs clearOldClientSlots while holding SLOT_TABLES_LOCK, so cleanups started through this
	 * method never overlap. Failures are logged under the name refreshTheSlots and rethrown to the
	 * caller.
	 */
	public void cleanUpTheSlots() throws Exception 
	{
		String sourceMethod = "refreshTheSlots";
		ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "refreshTheSlots() is invoked...");
		
		try 
		{
			synchronized (ASAgentSlotCleanUpProcessor.SLOT_TABLES_LOCK) {
				clearOldClientSlots();
		    }
		}
		catch (Exception ex)
		{
			ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while refreshing the slots.", ex);
			throw ex;
		}
	}

		/**
		 * Counts how many expired mappings each SECOND_UNIQUE_ID lost, loads every ASSecondSlot
		 * row, and subtracts each count from that slot's CLIENT_COUNT. For example, mappings with
		 * second ids 5, 5 and 8 give {5=2, 8=1}, so slot 5 at CLIENT_COUNT 10 becomes 8.
		 * Exceptions are only logged, so the caller's cleanup still completes.
		 */
		private void updateClientCountForAllSlotsNew(DataObject dataObject)
		{
		  String sourceMethod = "updateClientCountForAllSlotsNew";
		  ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Start of updateClientCountForAllSlotsNew()");
		  try
		  {
		    HashMap<String, Integer> secondSlotMap = new HashMap<>();
		    Iterator resourceToSecond = dataObject.getRows("ASResourceToSecondSlot");
		    while (resourceToSecond.hasNext())
		    {
		      Row resourceToSecoundRow = (Row)resourceToSecond.next();
		      // Keys are the id's string form, and the criteria below match them back against
		      // ASSecondSlot.
		      String key = resourceToSecoundRow.get("SECOND_UNIQUE_ID").toString();
		      secondSlotMap.put(key, secondSlotMap.getOrDefault(key, 0) + 1);
		    }
		    SelectQuery query = new SelectQueryImpl(Table.getTable("ASSecondSlot"));
		    query.addSelectColumn(new Column(null, "*"));
		    DataObject secondSlotObject = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence().get(query);
		    for (Map.Entry<String, Integer> secondSlot : secondSlotMap.entrySet())
		    {
		      Criteria criteria = new Criteria(Column.getColumn("ASSecondSlot", "SECOND_UNIQUE_ID"), secondSlot.getKey(), 0);
		      // The row is picked from the already loaded DataObject, so ASSecondSlot is queried
		      // only once however many slots changed.
		      Row uniqueRow = secondSlotObject.getRow("ASSecondSlot", criteria);
		      Integer clientCount = (Integer)uniqueRow.get("CLIENT_COUNT");
		      uniqueRow.set("CLIENT_COUNT", clientCount - secondSlot.getValue());
		      secondSlotObject.updateRow(uniqueRow);
		      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "SECOND_UNIQUE_ID: " + secondSlot.getKey() + 
		        " Client Count: " + clientCount + " Value: " + secondSlot.getValue() + " Updated Count: " + (
		        clientCount - secondSlot.getValue()));
		    }
		    // All changed second slot rows are written back in a single update after the loop.
		    ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence().update(secondSlotObject);
		    
		    // Stored statement 9004 runs only after the second slot counts are saved;
		    // updateClientCountForAllSlots also runs it last.
		    String minSlotSQL = ASSQLProvider.getInstance().getSQLString(9004, null);
		    RelationalAPI.getInstance().execute(minSlotSQL);
		  }
		  catch (Exception exception)
		  {
		    ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while updating the client count for secondslot: ", exception);
		  }
		}
	
	/**
	 * Finds the cutoff, reads the mappings that are about to expire, deletes them and then
	 * corrects the counts. The read must come before the delete, because the count adjustment
	 * needs the rows that the delete removes.
	 */
	private void clearOldClientSlots() throws Exception
	  {
	    String sourceMethod = "clearOldClientSlots";
	    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "clearOldClientSlots() is invoked...");
	    try
	    {
	      long slotExpiryInterval = ASAgentSlotProvider.getInstance().getSlotExpiryInterval();
	      long policyIntervalInMS = ASAgentSlotProvider.getInstance().getPolicyInterval();
	      long slotExpiryIntervalInMS = slotExpiryInterval * 60L * 1000L;
	      // The expiry is in minutes and the policy interval in milliseconds. For example, an
	      // expiry of 10 gives 600000 ms, and with a 3600000 ms policy interval the cutoff is now
	      // minus 4200000 ms.
	      long policyTimeToCheck = System.currentTimeMillis() - (policyIntervalInMS + slotExpiryIntervalInMS);
	      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "slotExpiryInterval = " + slotExpiryInterval + " minutes.");
	      ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "Going to clear/free the slots for the computers those last contact occured before at " + policyTimeToCheck);
	      DataObject expiredSlots = ASAgentSlotLoggingUtil.getInstance().logOldClientSlotDetails(policyTimeToCheck);
	      getAgentPolicyDeleteExpiredSlotsSQL(policyTimeToCheck);
	      // The delete runs in every case, but counts are only adjusted when the earlier read
	      // returned rows.
	      if ((expiredSlots != null) && (!expiredSlots.isEmpty())) {
	        updateClientCountForAllSlotsNew(expiredSlots);
	      }
	    }
	    catch (Exception ex)
	    {
	      ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, "Caught exception while clearing the old slots.", ex);
	      throw ex;
	    }
	  }
	
	// Deletes the slot mappings of agents whose last contact is older than policyTimeToCheck.
	public void getAgentPolicyDeleteExpiredSlotsSQL(long policyTimeToCheck) throws Exception
	  {
	    // Builds a DELETE on ASResourceToSecondSlot whose SLOT_UNIQUE_ID is matched against a
	    // subquery of ASAgentContact ids filtered by LAST_CONTACT_TIME. It executes the resulting
	    // SQL directly rather than returning it. Mappings whose slot has no ASAgentContact row are
	    // not selected by the subquery.
	    try
	    {
	      DeleteQuery deleteQuery = new DeleteQueryImpl("ASResourceToSecondSlot");
	      SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ASAgentContact"));
	      Criteria criteriaSub = new Criteria(Column.getColumn("ASAgentContact", "LAST_CONTACT_TIME"), Long.valueOf(policyTimeToCheck), 7);
	      subQuery.addSelectColumn(Column.getColumn("ASAgentContact", "SLOT_UNIQUE_ID"));
	      subQuery.setCriteria(criteriaSub);
	      Criteria criteria = new Criteria(Column.getColumn("ASResourceToSecondSlot", "SLOT_UNIQUE_ID"), new DerivedColumn("SLOT_UNIQUE_ID", subQuery), 8);
	      deleteQuery.setCriteria(criteria);
	      RelationalAPI relapi = RelationalAPI.getInstance();
	      String sql = relapi.getDeleteSQL(deleteQuery);
	      relapi.execute(sql);
	    }
	    catch (Exception e)
	    {
	      ASSyMLogger.error(LOGGER, sourceClass, "getAgentPolicyDeleteExpiredSlotsSQL",
           "Exception occurred while obtaining SQL String..", e);
	      throw e;
	    }
	  }
	
	/**
	 * Looks up the mapping by SLOT_UNIQUE_ID and keeps its SECOND_UNIQUE_ID, deletes the mapping
	 * with the same criteria, then lowers that slot's counts by one. Exceptions are logged here
	 * rather than rethrown.
	 */
	public void freeTheSlotAssignedForResource(Long id, Long uniqueId) throws Exception
    {
        Long secondSlotId = -1L;
        try
        {
            Criteria cri = new Criteria(Column.getColumn("ASResourceToSecondSlot", "SLOT_UNIQUE_ID"), uniqueId, 0);
            DataObject resultDO = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence().get("ASResourceToSecondSlot", cri);
            if (!resultDO.isEmpty()) {
                Row relRow = resultDO.getRow("ASResourceToSecondSlot");
                secondSlotId = (Long) relRow.get("SECOND_UNIQUE_ID");
                DataAccess.delete(cri);
            }
            // -1 means no mapping was found, so no count is reduced.
            if (secondSlotId != -1L)
                reduceClientCountForSlot(secondSlotId, 1);
        }
        catch (Exception ex)
        {
            ASSyMLogger.error(LOGGER, sourceClass, "getAgentPolicyDeleteIdBasedSlots", "Caught exception while freeing the slot assigned for the resource: "
                                          + uniqueId + "\t secondslotid: " + secondSlotId, ex);
        }
    }
	
	/**
	 * Loads the ASSecondSlot row together with its ASMinuteSlot row, joined on MINUTE_UNIQUE_ID.
	 * It subtracts count from both CLIENT_COUNT values and saves both in one update. An unknown
	 * secondSlotId returns without any change.
	 */
	public void reduceClientCountForSlot(long secondSlotId, int count) throws Exception
    {
        String sourceMethod = "reduceClientCountForSlot";
        ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "reduceClientCountForSlot() is invoked with secondSlotId: " + secondSlotId
                                      + " reduce count: " + count);
        Persistence persistence = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
        try
        {
            SelectQuery query = new SelectQueryImpl(new Table("ASSecondSlot"));
            query.addJoin(new Join("ASSecondSlot", "ASMinuteSlot", new String[] { "MINUTE_UNIQUE_ID" }, new String[] {
                "MINUTE_UNIQUE_ID" }, 2));
            Criteria secCri = new Criteria(Column.getColumn("ASSecondSlot", "SECOND_UNIQUE_ID"), new Long(secondSlotId), 0);
            query.setCriteria(secCri);
            query.addSelectColumn(new Column(null, "*"));
            DataObject resultDO = persistence.get(query);
            if (resultDO.isEmpty()) {
                return;
            }
            Row secRow = resultDO.getRow("ASSecondSlot");
            int clientCount = ((Integer) secRow.get("CLIENT_COUNT")).intValue() - count;
            // Counts are floored at zero. For example, a second slot at 3 and a minute slot at 1,
            // reduced by 2, become 1 and 0.
            clientCount = clientCount < 0 ? 0 : clientCount;
            secRow.set("CLIENT_COUNT", new Integer(clientCount));
            resultDO.updateRow(secRow);

            Row minRow = resultDO.getRow("ASMinuteSlot");
            clientCount = ((Integer) minRow.get("CLIENT_COUNT")).intValue() - count;
            clientCount = clientCount < 0 ? 0 : clientCount;
            minRow.set("CLIENT_COUNT", new Integer(clientCount));
            resultDO.updateRow(minRow);
            persistence.update(resultDO);
        }
        catch (Exception ex)
        {
            ASSyMLogger.error(LOGGER, sourceClass, sourceMethod,
                                      "Caught exception while reducing the client count for secondslot: " + secondSlotId, ex);
            throw ex;
        }
    }
	
	/**
	 * All three SQL strings are built before any runs, so failing to obtain one changes nothing.
	 * They then execute in order: the reset to zero, then 9003, then 9004. Failures are rethrown.
	 */
	public void updateClientCountForAllSlots() throws Exception
	  {
	    String sourceMethod = "updateClientCountForAllSlots";
	    ASSyMLogger.info(LOGGER, sourceClass, sourceMethod, "updateClientCountForAllSlots() is invoked...");
	    try
	    {
	      RelationalAPI relapi = RelationalAPI.getInstance();
	      String secSlotResetToZeroSQL = getUpdateSecondsSlotSQL();
	      String secSlotSQL = ASSQLProvider.getInstance().getSQLString(9003, null);
	      String minSlotSQL = ASSQLProvider.getInstance().getSQLString(9004, null);
	      relapi.execute(secSlotResetToZeroSQL);
	      relapi.execute(secSlotSQL);
	      relapi.execute(minSlotSQL);
	    }
	    catch (Exception ex)
	    {
	      ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, 
	        "Caught exception while updating the client count for all slots.", ex);
	      throw ex;
	    }
	  }
	
	/**
	 * The UPDATE has no criteria, so it sets CLIENT_COUNT to 0 on every ASSecondSlot row. The SQL
	 * is only returned here; the caller executes it.
	 */
	private String getUpdateSecondsSlotSQL() throws Exception
	  {
	    String sourceMethod = "getUpdateSecondsSlotSQL";
	    try
	    {
	      UpdateQuery updateQuery = new UpdateQueryImpl("ASSecondSlot");
	      updateQuery.setUpdateColumn("CLIENT_COUNT", Integer.valueOf(0));
	      return RelationalAPI.getInstance().getUpdateSQL(updateQuery);
	    }
	    catch (Exception e)
	    {
	      ASSyMLogger.error(LOGGER, sourceClass, sourceMethod, 
	        "Exception occurred while obtaining SQL String..", e);
	      throw e;
	    }
	  }
}
