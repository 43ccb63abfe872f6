// Stand-in for the host API com.atlassian.cache.CacheLoader (no registry serves it).
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
