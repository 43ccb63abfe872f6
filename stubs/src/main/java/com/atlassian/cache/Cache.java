// Stand-in for the host API com.atlassian.cache.Cache (no registry serves it).
package com.atlassian.cache;

public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);
}
