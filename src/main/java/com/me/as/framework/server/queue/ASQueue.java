/*
 * Abstract queue contract: subclasses hold data, begin processing on start, stop on shutdownQueue
 * and count items, with the metadata fixed at construction.
 */
package com.me.as.framework.server.queue;

import java.io.Reader;

/**
 * A queue named in an ASQueueMetaData row; ASQueueHandler creates it with the row's metadata.
 */
public abstract class ASQueue {

	/**
	 * Shared with subclasses, which read the thread counts, delays and processor class from it.
	 */
	protected final ASQueueMetaData qMetaData;

	public ASQueue(ASQueueMetaData qMetaData) {
		this.qMetaData = qMetaData;
	}

	public abstract void start() throws Exception;

	public abstract void shutdownQueue() throws Exception;

	public abstract void addToQueue(ASQueueData qData) throws Exception;

	/**
	 * The reader's content is attached to the data.
	 */
	public abstract void addToQueue(ASQueueData qData, Reader reader) throws Exception;

	public abstract void addToQueue(ASQueueData qData, String qContent) throws Exception;

	/**
	 * Type 1 is the number of items held in memory and not yet processed.
	 */
	public abstract long getQueueDataCount(int type) throws Exception;
}
