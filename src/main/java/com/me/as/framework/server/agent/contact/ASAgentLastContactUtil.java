/*
 * Records when an agent slot last made contact as an ASAgentContact row. The row is looked up
 * through the persistence layer by its values, then added when absent or updated in place when
 * present. Callers reach it through a lazily created shared instance.
 */
package com.me.as.framework.server.agent.contact;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.as.framework.server.factory.ASApiFactoryProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ASAgentLastContactUtil
{
    private static final Logger LOGGER = Logger.getLogger("ASAgentSlotProvider");
    private static ASAgentLastContactUtil agentLastContactUtil=null;
    
    /**
     * Creates the shared instance on the first call and returns that same instance on later calls.
     */
    public static ASAgentLastContactUtil getInstance()
    {
        if (agentLastContactUtil == null) {
            agentLastContactUtil = new ASAgentLastContactUtil();
        }
        return agentLastContactUtil;
    }
    
    /**
     * Stamps the contact with the current clock time and the LastContactTimeUpdate contact type.
     */
    public void agentLastContactUpdate(long uniqueId) {
        agentLastContactUpdate(uniqueId, System.currentTimeMillis(), "LastContactTimeUpdate");
    }

    public void agentLastContactUpdate(long uniqueId, long lastContactTime, String contactType)
    {
        try
        {
            Row acRow = new Row("ASAgentContact");
            acRow.set("SLOT_UNIQUE_ID", uniqueId);
            acRow.set("LAST_CONTACT_TIME", lastContactTime);
            // A null contact type leaves CONTACT_TYPE unset on the row instead of setting it to
            // null.
            if (contactType != null) {
                acRow.set("CONTACT_TYPE", contactType);
            }
            Persistence persistence = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence();
            DataObject resultDO = persistence.get("ASAgentContact", acRow);
            
            // An empty result means no contact row exists yet, so the new row is inserted.
            // Otherwise the fetched row takes the new values and is saved.
            if(resultDO.isEmpty()) {
                resultDO.addRow(acRow);
                persistence.add(resultDO);
            } else {
                resultDO.updateRow(acRow);
                persistence.update(resultDO);
            }        
        }
        catch (Exception ex)
        {
            // Exceptions are logged with the slot id and not rethrown, so a failed contact update
            // does not reach the caller.
            LOGGER.log(Level.WARNING, "Caught Exception while updating Agent Last Contact details in DB "
                                            + "for resourceId: " + uniqueId, ex);

        }
    }
}
