/*
 * Per-item callback; ASInMemoryQueue logs what it throws and carries on.
 */
package com.me.as.framework.server.queue;

/**
 * Processes the data of a queue; the class is named in the queue's DATA_PROCESSOR_CLASS.
 */
public interface ASQueueDataProcessor {
	void processData(ASQueueData qData) throws Exception;
}
