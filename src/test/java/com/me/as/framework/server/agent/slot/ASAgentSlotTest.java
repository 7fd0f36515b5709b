/*
 * Database tests of agent slots: the allocation handler, refresh offsets, setting changes,
 * restarts, silent-agent clean-up, count upkeep and the report. Before each test the provider
 * singleton is reset by reflection and the applied settings, minute slots and contacts are
 * emptied, so every test begins with no settings or slots. Helpers read a resource's second slot
 * and the client counts.
 */
package com.me.as.framework.server.agent.slot;

import static com.me.as.framework.server.ASTestDB.execute;
import static com.me.as.framework.server.ASTestDB.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.me.as.framework.server.agent.contact.ASAgentLastContactUtil;
import com.me.as.framework.server.factory.ASApiFactoryProvider;
import com.me.as.framework.server.util.ASComponentUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class ASAgentSlotTest {

	private static final String SCHEDULER = "ASAgentSlotRefreshTaskScheduler";
	private final File report = new File(System.getProperty("server.home"), "logs/asagent-slot-allocations.txt");

	/** Every test starts as the server does: no applied settings, no slots and a new provider. */
	@Before
	public void startFresh() throws Exception {
		restartProvider();
		execute("DELETE FROM ASAgentSlotInfoApplied");
		execute("DELETE FROM ASMinuteSlot");
		execute("DELETE FROM ASAgentContact");
		// Restores the switch that an earlier test may have left set to TRUE.
		ASComponentUtil.asAgentSlotDisable = Boolean.FALSE;
	}

	/** The next getInstance() builds the provider anew, as at the server's start. */
	private static void restartProvider() throws Exception {
		Field slotProvider = ASAgentSlotProvider.class.getDeclaredField("slotProvider");
		slotProvider.setAccessible(true);
		// The field is static, so set takes null as its target; this relies on ASAgentSlotProvider
		// keeping its instance in a field named slotProvider.
		slotProvider.set(null, null);
	}

	private static long secondSlotOf(long resourceId) throws Exception {
		return value("SELECT SECOND_UNIQUE_ID FROM ASResourceToSecondSlot WHERE SLOT_UNIQUE_ID = ?", resourceId);
	}

	private static long countOf(long secondUniqueId) throws Exception {
		return value("SELECT CLIENT_COUNT FROM ASSecondSlot WHERE SECOND_UNIQUE_ID = ?", secondUniqueId);
	}

	private static long minuteCounts() throws Exception {
		return value("SELECT SUM(CLIENT_COUNT) FROM ASMinuteSlot");
	}

	@Test
	public void allocationHandlerTurnsTheRefreshOnAndOff() throws Exception {
		report.delete();
		ASAgentSlotAllocationHandler.getInstance().executeTask(new Properties());
		assertEquals(90, value("SELECT REFRESH_INTERVAL FROM ASAgentSlotInfoApplied"));
		// Interval 90 gives 90 minute slots, and the next query checks that each has exactly 60
		// second slots.
		assertEquals(3, value("SELECT SLOT_EXPIRY_INTERVAL FROM ASAgentSlotInfoApplied"));
		assertEquals(90, value("SELECT COUNT(*) FROM ASMinuteSlot"));
		assertEquals(90, value("SELECT COUNT(*) FROM (SELECT MINUTE_UNIQUE_ID FROM ASSecondSlot GROUP BY MINUTE_UNIQUE_ID HAVING COUNT(*) = 60)"));
		assertFalse(ASApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(SCHEDULER));
		// the refresh task runs once on the scheduler's thread and writes the report
		for (int i = 0; i < 100 && !report.exists(); i++) {
			// Polls up to 100 times at 100 ms, about 10 s, before the assert gives up.
			Thread.sleep(100);
		}
		assertTrue(report.exists());

		// With the switch on, the same handler run drops all second slots and disables the refresh
		// scheduler.
		ASComponentUtil.asAgentSlotDisable = Boolean.TRUE;
		ASAgentSlotAllocationHandler.getInstance().executeTask(new Properties());
		assertEquals(0, value("SELECT COUNT(*) FROM ASSecondSlot"));
		assertTrue(ASApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(SCHEDULER));
	}

	@Test
	public void refreshOffsetSpreadsTheIdsAndMovesAnIdAskingAgain() throws Exception {
		ASAgentSlotProvider provider = ASAgentSlotProvider.getInstance();
		long interval = provider.getPolicyInterval();
		for (long id = 1; id <= 3; id++) {
			long ofset = provider.getRefreshOfset(id);
			// Offsets are in ms and must lie between half an interval and one and a half
			// intervals; for the default 90 minutes that is 2700000 to 8100000.
			assertTrue(ofset >= interval / 2 && ofset <= interval + interval / 2);
		}
		assertEquals(3, value("SELECT COUNT(*) FROM ASResourceToSecondSlot"));
		assertEquals(3, value("SELECT COUNT(*) FROM ASMinuteSlot WHERE CLIENT_COUNT = 1"));
		assertEquals(3, value("SELECT SUM(CLIENT_COUNT) FROM ASSecondSlot"));

		long oldSlot = secondSlotOf(1);
		provider.getRefreshOfset(1L);
		// Asking again moves id 1: the old slot drops to 0, the new one holds 1, and the minute
		// total stays 3.
		assertNotEquals(oldSlot, secondSlotOf(1));
		assertEquals(0, countOf(oldSlot));
		assertEquals(1, countOf(secondSlotOf(1)));
		assertEquals(3, minuteCounts());

		// A null id is answered with -1 instead of a slot.
		assertEquals(-1, provider.getRefreshOfset((Long) null));
	}

	@Test
	public void onlyANewRefreshIntervalRegeneratesTheSlots() throws Exception {
		ASAgentSlotProvider provider = ASAgentSlotProvider.getInstance();
		provider.getRefreshOfset(7L);
		List<Integer> notified = new ArrayList<>();
		// Registering notifies at once, which gives the first 90 in the expected list.
		provider.addListener(bean -> notified.add(bean.getMinuteSlotCount()));

		// Same interval with a new expiry: the expiry is applied, the mapping for id 7 survives,
		// and the listener still hears of it.
		provider.updateASAgentSlotPolicySettings(90, 5, null);
		assertEquals(5, provider.getSlotExpiryInterval());
		assertEquals(1, value("SELECT COUNT(*) FROM ASResourceToSecondSlot"));

		// Interval 2 rebuilds everything: 2 minute slots, 2 × 60 = 120 second slots, no mappings,
		// and a policy interval of 120000 ms.
		provider.updateASAgentSlotPolicySettings(2, 5, null);
		assertEquals(2, value("SELECT COUNT(*) FROM ASMinuteSlot"));
		assertEquals(120, value("SELECT COUNT(*) FROM ASSecondSlot"));
		assertEquals(0, value("SELECT COUNT(*) FROM ASResourceToSecondSlot"));
		assertEquals(2 * 60 * 1000L, provider.getPolicyInterval());
		// The next start stays on a grid of whole intervals counted from the initial start.
		assertEquals(0, (provider.getNextPolicyStartTime() - provider.getInitialPolicyStartTime()) % provider.getPolicyInterval());
		assertEquals(Arrays.asList(90, 90, 2), notified);
	}

	@Test
	public void aRestartKeepsTheAppliedSettingsAndTheSlots() throws Exception {
		ASAgentSlotProvider.getInstance().updateASAgentSlotPolicySettings(2, 4, null);
		ASAgentSlotProvider.getInstance().getRefreshOfset(8L);
		long slot = secondSlotOf(8);
		// Simulates a restart: the rows stay, and only the in-memory provider is dropped.
		restartProvider();

		ASAgentSlotProvider provider = ASAgentSlotProvider.getInstance();
		// The new provider takes interval 2 and expiry 4 from the single applied row, and id 8
		// keeps its slot and its count.
		assertEquals(2, provider.getMinuteSlotCount());
		assertEquals(4, provider.getSlotExpiryInterval());
		assertEquals(1, value("SELECT COUNT(*) FROM ASAgentSlotInfoApplied"));
		assertEquals(slot, secondSlotOf(8));
		assertEquals(1, countOf(slot));
	}

	@Test
	public void refreshTaskFreesTheSlotsOfSilentAgents() throws Exception {
		ASAgentSlotProvider provider = ASAgentSlotProvider.getInstance();
		// A contact time of 0 makes agent 1 silent; agent 2 is stamped with the one-argument form.
		ASAgentLastContactUtil.getInstance().agentLastContactUpdate(1L, 0L, null);
		ASAgentLastContactUtil.getInstance().agentLastContactUpdate(2L);
		provider.getRefreshOfset(1L);
		provider.getRefreshOfset(2L);
		long silentSlot = secondSlotOf(1);
		long activeSlot = secondSlotOf(2);

		// One run frees agent 1's mapping and count but keeps agent 2, so the minute total is 1.
		new ASAgentSlotRefreshTask().executeTask(new Properties());
		assertEquals(0, value("SELECT COUNT(*) FROM ASResourceToSecondSlot WHERE SLOT_UNIQUE_ID = 1"));
		assertEquals(0, countOf(silentSlot));
		assertEquals(activeSlot, secondSlotOf(2));
		assertEquals(1, countOf(activeSlot));
		assertEquals(1, minuteCounts());
	}

	@Test
	public void freeingAndReducingLowerTheCountsDownToZero() throws Exception {
		ASAgentSlotProvider provider = ASAgentSlotProvider.getInstance();
		ASAgentSlotCleanUpProcessor cleanUp = ASAgentSlotCleanUpProcessor.getInstance();
		provider.getRefreshOfset(5L);
		long freedSlot = secondSlotOf(5);
		// Freeing by resource id removes the mapping and lowers both the second and the minute
		// counts to 0.
		cleanUp.freeTheSlotAssignedForResource(null, 5L);
		assertEquals(0, value("SELECT COUNT(*) FROM ASResourceToSecondSlot"));
		assertEquals(0, countOf(freedSlot));
		assertEquals(0, minuteCounts());

		provider.getRefreshOfset(6L);
		long reducedSlot = secondSlotOf(6);
		// Reducing a slot that counts 1 by 3 ends at 0, not -2.
		cleanUp.reduceClientCountForSlot(reducedSlot, 3);
		assertEquals(0, countOf(reducedSlot));
		assertEquals(0, minuteCounts());
	}

	@Test
	public void recountSetsEverySlotFromItsMappings() throws Exception {
		ASAgentSlotProvider provider = ASAgentSlotProvider.getInstance();
		provider.getRefreshOfset(1L);
		provider.getRefreshOfset(2L);
		// Every count is set to 7, so the recount has to rebuild them from the two mappings.
		execute("UPDATE ASSecondSlot SET CLIENT_COUNT = 7");
		execute("UPDATE ASMinuteSlot SET CLIENT_COUNT = 7");

		ASAgentSlotCleanUpProcessor.getInstance().updateClientCountForAllSlots();
		assertEquals(2, value("SELECT SUM(CLIENT_COUNT) FROM ASSecondSlot"));
		assertEquals(1, countOf(secondSlotOf(1)));
		assertEquals(2, minuteCounts());
	}

	@Test
	public void reportListsTheAllocatedIds() throws Exception {
		ASAgentSlotProvider.getInstance().getRefreshOfset(4242L);
		ASAgentSlotLoggingUtil.getInstance().logCurrentSlotAllotment();
		String text = new String(Files.readAllBytes(report.toPath()));
		// The report states how many slots are allocated and lists each id at the start of a line,
		// followed by a space.
		assertTrue(text.contains("NO. SLOTS ALLOCATED          : 1"));
		assertTrue(text.contains("\n4242 "));
	}
}
