package com.me.as.framework.server.queue;

/**
 * The host's queue listener. The implementation is chosen by the AS_QUEUE_LISTENER_API_CLASS key
 * through ASApiFactoryProvider.getAsQueueListener.
 */
public interface ASQueueListener {
}
