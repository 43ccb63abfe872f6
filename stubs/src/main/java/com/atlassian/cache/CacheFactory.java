// Stand-in for the host API com.atlassian.cache.CacheFactory (no registry serves it).
package com.atlassian.cache;

public interface CacheFactory {
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
