/*
 * Holds the agent slot timing settings. The fields start at built-in defaults, setAgentSlotInfo
 * replaces them from the first row of ASAgentSlotInfoApplied, and the getters then expose the
 * current values.
 */
package com.me.as.framework.server.agent.slot.bean;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.logger.ASSyMLogger;

import java.util.logging.Logger;

public class ASAgentSlotInfoBean {
  /**
   * These defaults stay in effect until setAgentSlotInfo loads a row, and they are kept if the
   * table is empty.
   */
  private int minuteSlotCount = 90;
  /**
   * Fixed at 60; it is never loaded from the table.
   */
  private final int secondSlotCount = 60;
  private int slotExpiryInterval = 3;
  /**
   * Field initializers run in textual order, so this uses the default minuteSlotCount: 90 * 60 *
   * 1000 = 5,400,000 ms.
   */
  private long policyIntervalInMS = this.minuteSlotCount * 60 * 1000;
  /**
   * -1 marks a time that has not been loaded from the table.
   */
  private long policyStartTime = -1L;
  private long minuteSlotResetTime = -1L;
  private long agentSlotModTime = -1L;
  String sourceClass = "ASAgentSlotInfoBean";
  private static final Logger LOGGER = Logger.getLogger("ASAgentSlotLogger");

  /**
   * Reads only the first returned row. The fields are assigned one by one, so if a column is null
   * (unboxing throws NullPointerException) or a cast fails, the fields set before that point keep
   * their new values. The remaining fields keep their old values, and only an error is logged.
   */
  public void setAgentSlotInfo() {
    String sourceMethod = "setAgentSlotInfo";
    try {
      String slotInfoAppliedTblName = "ASAgentSlotInfoApplied";

      DataObject appliedDO = ASApiFactoryProvider.getPersistenceAPIAPI().getPersistence()
          .get(slotInfoAppliedTblName, (Criteria) null);
      if (!appliedDO.isEmpty()) {
        Row appliedRow = appliedDO.getRow(slotInfoAppliedTblName);
        this.minuteSlotCount = (Integer) appliedRow.get("REFRESH_INTERVAL");
        this.slotExpiryInterval = (Integer) appliedRow.get("SLOT_EXPIRY_INTERVAL");
        // Recomputed from the loaded interval in long arithmetic; for example, a 60-minute refresh
        // gives 3,600,000 ms.
        this.policyIntervalInMS = this.minuteSlotCount * 60L * 1000L;
        this.policyStartTime = (Long) appliedRow.get("POLICY_START_TIME");
        this.minuteSlotResetTime = (Long) appliedRow.get("LAST_POLICY_RESET_TIME");
        this.agentSlotModTime = (Long) appliedRow.get("AGENT_SLOT_LAST_MOD_TIME");
      }
    } catch (Exception ex) {
      ASSyMLogger.error(LOGGER, this.sourceClass, sourceMethod,
          "Caught exception while retrieving Agent Slot Info from table ASAgentSlotInfoApplied.", ex);
    }
  }

  public int getMinuteSlotCount() {
    return this.minuteSlotCount;
  }

  public int getSlotExpiryInterval() {
    return this.slotExpiryInterval;
  }

  public long getAgentSlotModTime() {
    return this.agentSlotModTime;
  }

  public long getMinuteSlotResetTime() {
    return this.minuteSlotResetTime;
  }

  public long getPolicyIntervalInMS() {
    return this.policyIntervalInMS;
  }

  public long getPolicyStartTime() {
    return this.policyStartTime;
  }

  public int getSecondSlotCount() {
    return this.secondSlotCount;
  }

  @Override
  public String toString() {
    // Leaves out slotExpiryInterval and the reset and modification times.
    return "minuteSlotCount=" + this.minuteSlotCount + ";secondSlotCount=" + this.secondSlotCount + ";policyStartTime=" + this.policyStartTime + ";policyIntervalInMS=" + this.policyIntervalInMS;
  }
}
