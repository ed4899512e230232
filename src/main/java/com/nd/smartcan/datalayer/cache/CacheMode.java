package com.nd.smartcan.datalayer.cache;

/**
 * What a CacheProxy caches: pages of a list, or one detail object.
 */
public enum CacheMode {
    listCache,
    detailCache
}
