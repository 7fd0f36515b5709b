/*
 * Mutable item passed from addToQueue to the processor.
 */
package com.me.as.framework.server.queue;

/**
 * One item of a queue: the content given to addToQueue.
 */
public class ASQueueData {
	public String qContent;
}
