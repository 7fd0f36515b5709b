package com.me.as.framework.server.cache;

/**
 * The host's cache. The implementation is chosen by the AS_CACHE_ACCESS_API_CLASS key through
 * ASApiFactoryProvider.getCacheAccessAPI.
 */
public interface ASCacheAccessAPI {
}
