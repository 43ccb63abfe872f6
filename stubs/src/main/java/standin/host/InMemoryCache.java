// Stand-in implementation of the host's Cache: a local map honouring maxEntries and the expiry settings.
package standin.host;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheSettings;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InMemoryCache<K, V> implements Cache<K, V> {
    private static final class Entry<V> {
        final V value;
        final long writtenAt;
        long accessedAt;

        Entry(V value, long now) {
            this.value = value;
            this.writtenAt = now;
            this.accessedAt = now;
        }
    }

    private final CacheLoader<K, V> loader;
    private final Long expireAfterWriteMillis;
    private final Long expireAfterAccessMillis;
    private final Integer maxEntries;
    // Access order, so the eldest entry is the least recently used one.
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75f, true);

    /** loader may be null: then get of a missing key returns null. settings may be null (no limits). */
    public InMemoryCache(CacheLoader<K, V> loader, CacheSettings settings) {
        this.loader = loader;
        this.expireAfterWriteMillis = settings == null ? null : settings.getExpireAfterWrite();
        this.expireAfterAccessMillis = settings == null ? null : settings.getExpireAfterAccess();
        // Only the expiry times and maxEntries are read from the settings; flags such as local or
        // replicated are ignored and the map always stays private to this process, whereas the
        // host's CacheFactory can share a cache across cluster nodes.
        this.maxEntries = settings == null ? null : settings.getMaxEntries();
    }

    @Override
    public synchronized V get(K key) {
        long now = now();
        removeExpired(now);
        Entry<V> entry = entries.get(key);
        if (entry != null) {
            entry.accessedAt = now;
            return entry.value;
        }
        if (loader == null) {
            return null;
        }
        V loaded = loader.load(key);
        if (loaded != null) {
            store(key, loaded, now);
        }
        return loaded;
    }

    @Override
    public synchronized void put(K key, V value) {
        long now = now();
        removeExpired(now);
        store(key, value, now);
    }

    private void store(K key, V value, long now) {
        entries.put(key, new Entry<>(value, now));
        if (maxEntries != null) {
            Iterator<K> eldest = entries.keySet().iterator();
            while (entries.size() > Math.max(maxEntries, 0) && eldest.hasNext()) {
                eldest.next();
                eldest.remove();
            }
        }
    }

    private void removeExpired(long now) {
        entries.values().removeIf(e -> isExpired(e, now));
    }

    private boolean isExpired(Entry<V> e, long now) {
        return (expireAfterWriteMillis != null && now - e.writtenAt >= expireAfterWriteMillis)
                || (expireAfterAccessMillis != null && now - e.accessedAt >= expireAfterAccessMillis);
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }
}
