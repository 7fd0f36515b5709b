/*
 * Wraps each item in a Runnable that calls the processor loaded from the metadata. The Runnable is
 * parked in heldData until start, and then a ThreadPoolExecutor that uses heldData as its own work
 * queue runs it. Every add form ends in the synchronized single-argument addToQueue, which checks
 * executor under the same lock that start and shutdownQueue take.
 */
package com.me.as.framework.server.queue;

import com.me.as.framework.server.logger.ASSyMLogger;

import java.io.Reader;
import java.io.StringWriter;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Holds its data in memory and hands each item to the processor named in the metadata, on the
 * threads that start() begins. Until then the data is only held.
 */
public class ASInMemoryQueue extends ASQueue {

	private static final Logger LOGGER = Logger.getLogger("MEQueueLogger");
	private static String sourceClass = "ASInMemoryQueue";
	private final ASQueueDataProcessor processor;
	private final LinkedBlockingQueue<Runnable> heldData = new LinkedBlockingQueue<>();
	private ThreadPoolExecutor executor = null;

	public ASInMemoryQueue(ASQueueMetaData qMetaData) throws Exception {
		super(qMetaData);
		// The class needs an accessible no-argument constructor, and the cast fails unless it
		// implements ASQueueDataProcessor.
		this.processor = (ASQueueDataProcessor) Class.forName(qMetaData.processorClassName).getDeclaredConstructor().newInstance();
	}

	/**
	 * Starts NUM_OF_THREADS threads, up to MAX_NUM_OF_THREADS, idle ones ending after
	 * KEEP_ALIVE_TIMEOUT ms; with TIMEOUT_ALL_THREADS all of them may end.
	 */
	@Override
	public synchronized void start() {
		// Handing heldData to the executor as its work queue is what lets the prestarted core
		// threads drain the items added before start.
		executor = new ThreadPoolExecutor(qMetaData.processThreadCount, qMetaData.processThreadMaxCount,
				qMetaData.keepAliveTimeout, TimeUnit.MILLISECONDS, heldData);
		executor.allowCoreThreadTimeOut(qMetaData.timeoutAllThreads);
		executor.prestartAllCoreThreads();
	}

	@Override
	public synchronized void shutdownQueue() {
		if (executor != null) {
			executor.shutdown();
		}
	}

	@Override
	public synchronized void addToQueue(ASQueueData qData) {
		Runnable task = () -> process(qData);
		if (executor == null) {
			heldData.add(task);
		} else {
			// After shutdownQueue, execute throws RejectedExecutionException, which
			// ASQueueHandlerTest expects.
			executor.execute(task);
		}
	}

	@Override
	public void addToQueue(ASQueueData qData, Reader reader) throws Exception {
		StringWriter content = new StringWriter();
		// The whole reader is copied into memory, and the reader is left open for the caller.
		reader.transferTo(content);
		addToQueue(qData, content.toString());
	}

	@Override
	public void addToQueue(ASQueueData qData, String qContent) {
		qData.qContent = qContent;
		addToQueue(qData);
	}

	@Override
	public long getQueueDataCount(int type) {
		// type is ignored; the count covers only items still waiting in heldData, not those a
		// thread has already taken.
		return heldData.size();
	}

	/**
	 * Sleeps SLEEP_BETWEEN_PROCESS ms after each item; a failure is logged.
	 */
	private void process(ASQueueData qData) {
		try {
			processor.processData(qData);
			// The sleep follows only a successful processData; an item that throws skips it.
			Thread.sleep(qMetaData.delayBetweenProcessing);
		}
		catch (Exception ex) {
			ASSyMLogger.error(LOGGER, sourceClass, "process", "Caught exception while processing the data of the queue " + qMetaData.queueName, ex);
		}
	}
}
