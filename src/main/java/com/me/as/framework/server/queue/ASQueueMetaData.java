/*
 * Plain holder of one queue's settings, mapped field by field from its row.
 */
package com.me.as.framework.server.queue;

/**
 * A queue's settings, read from its ASQueueMetaData row by ASQueueHandler.
 */
public class ASQueueMetaData {
	public String queueName;
	public String queueClassName;
	public String queueTableName;
	public String processorClassName;
	public String loggerName;
	public int qMaxSize;
	public int qMinSize;
	/**
	 * ASInMemoryQueue unboxes the thread counts, keepAliveTimeout and timeoutAllThreads in start,
	 * so each must be set before a queue starts.
	 */
	public Integer processThreadCount;
	public Integer processThreadMaxCount;
	public Long keepAliveTimeout;
	public Boolean timeoutAllThreads;
	public Long delayBetweenProcessing;
	public Long sleepBeweenQueueSizeCheck;
	public Boolean autoStart;
	public String queueExtnTableName;
	public String priorityQRefTableName;
	public Boolean retainQDataInMemory;
	public boolean isBulkProcessor;
	public String qHelperClassName;
}
