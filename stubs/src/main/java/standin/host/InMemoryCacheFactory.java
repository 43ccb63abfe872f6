// Stand-in implementation of the host's CacheFactory: local in-memory caches, one per name.
package standin.host;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheSettings;
import java.util.HashMap;
import java.util.Map;

public class InMemoryCacheFactory implements CacheFactory {
    private final Map<String, InMemoryCache<?, ?>> caches = new HashMap<>();

    /** A second call with the same name returns the cache created first (its loader and settings). */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new InMemoryCache<>(loader, settings));
    }
}
