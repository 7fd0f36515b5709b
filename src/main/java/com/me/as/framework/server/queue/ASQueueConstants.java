package com.me.as.framework.server.queue;

/**
 * Constants shared by the queue classes.
 */
public interface ASQueueConstants {
}
