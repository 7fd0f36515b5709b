/*
 * Checks that contact stamps keep one row per agent: a later stamp replaces the time, and a null
 * contact type leaves the earlier type in place.
 */
package com.me.as.framework.server.agent.contact;

import static com.me.as.framework.server.ASTestDB.execute;
import static com.me.as.framework.server.ASTestDB.value;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ASAgentLastContactUtilTest {

	@Test
	public void aSecondStampUpdatesTheAgentsRow() throws Exception {
		execute("DELETE FROM ASAgentContact");
		ASAgentLastContactUtil.getInstance().agentLastContactUpdate(9L, 1000L, "Boot");
		ASAgentLastContactUtil.getInstance().agentLastContactUpdate(9L, 2000L, null);
		assertEquals(1, value("SELECT COUNT(*) FROM ASAgentContact"));
		// 2000 shows the second call replaced the time rather than adding a row.
		assertEquals(2000, value("SELECT LAST_CONTACT_TIME FROM ASAgentContact WHERE SLOT_UNIQUE_ID = 9"));
		assertEquals(1, value("SELECT COUNT(*) FROM ASAgentContact WHERE CONTACT_TYPE = 'Boot'"));
	}
}
