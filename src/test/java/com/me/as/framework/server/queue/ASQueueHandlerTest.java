/*
 * Tests ASQueueHandler against queue rows inserted once for the whole class: an auto-started queue
 * processes items, one not started holds them, duplicates are refused, deletion shuts a queue
 * down, and metadata comes from rows. Results come back through ASTestQueueProcessor's static
 * PROCESSED queue.
 */
package com.me.as.framework.server.queue;

import static com.me.as.framework.server.ASTestDB.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ASQueueHandlerTest {

	private static void addRow(String queueName, boolean autoStart) throws Exception {
		// Every row uses ASInMemoryQueue with 1 core thread, at most 2, a 1000 ms keep-alive and
		// no delay between items.
		execute("INSERT INTO ASQueueMetaData (QUEUE_NAME, QUEUE_CLASS_NAME, DATA_PROCESSOR_CLASS, MAX_SIZE, MIN_SIZE, NUM_OF_THREADS,"
				+ " MAX_NUM_OF_THREADS, KEEP_ALIVE_TIMEOUT, TIMEOUT_ALL_THREADS, SLEEP_BETWEEN_PROCESS, Q_AUTO_START, RETAIN_QDATA_IN_MEMORY)"
				+ " VALUES (?, ?, ?, 100, 0, 1, 2, 1000, FALSE, 0, ?, TRUE)",
				queueName, ASInMemoryQueue.class.getName(), ASTestQueueProcessor.class.getName(), autoStart);
	}

	private static ASQueueData data(String content) {
		ASQueueData qData = new ASQueueData();
		qData.qContent = content;
		return qData;
	}

	private static String processed() throws Exception {
		// Waits up to 5 s for the next processed content and returns null on a timeout.
		return ASTestQueueProcessor.PROCESSED.poll(5, TimeUnit.SECONDS);
	}

	@BeforeClass
	public static void queuesFromDB() throws Exception {
		// The helper row is keyed by queue class, so every ASInMemoryQueue gets this helper class
		// name.
		execute("INSERT INTO ASQueueHelperMetaData VALUES (?, 'com.me.as.QueueHelper')", ASInMemoryQueue.class.getName());
		addRow("started", true);
		addRow("held", false);
		addRow("deleted", true);
		// Runs once for the class, so all tests share these queues and their state.
		ASQueueHandler.createAndStartQueuesFromDB();
	}

	@Test
	public void startedQueueProcessesItsDataAndAnotherHoldsIt() throws Exception {
		ASQueueHandler.addToQueue("started", data("a"));
		assertEquals("a", processed());

		ASQueueHandler.addToQueue("held", data("b"));
		// held was not auto-started, so its item stays in memory and nothing reaches the processor
		// within 200 ms.
		assertEquals(1, new ASQueueHandler().getMemoryCount("held"));
		assertNull(ASTestQueueProcessor.PROCESSED.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void readerAndStringFormsReachTheProcessor() throws Exception {
		ASQueueHandler.addToQueue("started", new ASQueueData(), new StringReader("read"));
		assertEquals("read", processed());
		ASQueueHandler.addToQueue("started", new ASQueueData(), "text");
		assertEquals("text", processed());
	}

	@Test(expected = Exception.class)
	public void secondQueueOfTheSameNameIsRefused() throws Exception {
		// Building a second queue named started must throw, because one already exists.
		ASQueueHandler.createQueue(ASQueueHandler.createQMetaDataByNames("started"));
	}

	@Test
	public void memoryCountOfAnUnknownQueueIsZero() {
		assertEquals(0, new ASQueueHandler().getMemoryCount("unknown"));
	}

	@Test
	public void deleteQueueShutsTheQueueDown() throws Exception {
		ASQueue queue = ASQueueHandler.getQueue("deleted");
		// The reference taken before deletion shows that the queue object itself was shut down,
		// not only removed.
		ASQueueHandler.deleteQueue("deleted");
		assertNull(ASQueueHandler.getQueue("deleted"));
		try {
			queue.addToQueue(data("late"));
			fail("a queue shut down took data");
		} catch (RejectedExecutionException expected) {
		}
	}

	@Test
	public void sasEnvironmentBuildsTheQueueFromItsRow() throws Exception {
		addRow("sas", false);
		// In SAS mode getQueue builds sas from its row on demand, though it was never created at
		// start-up; the property is cleared afterwards so later tests run outside SAS mode.
		System.setProperty("as.sas.environment", "true");
		try {
			assertTrue(ASQueueHandler.getQueue("sas") instanceof ASInMemoryQueue);
			assertNull(ASQueueHandler.createQMetaDataByNames("unknown"));
		} finally {
			System.clearProperty("as.sas.environment");
		}
	}

	@Test
	public void helperRowSetsTheHelperClassName() throws Exception {
		assertEquals("com.me.as.QueueHelper", ASQueueHandler.createQMetaDataByNames("held").qHelperClassName);
	}
}
