/*
 * Test processor that records each item's content in a static queue the tests poll.
 */
package com.me.as.framework.server.queue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The host's processor, for the tests: keeps the content of each item it is handed.
 */
public class ASTestQueueProcessor implements ASQueueDataProcessor {

	/**
	 * Thread-safe, because queue threads add to it while the test thread polls.
	 */
	static final BlockingQueue<String> PROCESSED = new LinkedBlockingQueue<>();

	@Override
	public void processData(ASQueueData qData) {
		PROCESSED.add(qData.qContent);
	}
}
