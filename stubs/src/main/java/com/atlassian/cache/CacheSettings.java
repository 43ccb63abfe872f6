// Stand-in for the host API com.atlassian.cache.CacheSettings (no registry serves it).
package com.atlassian.cache;

/** Unset values are null; durations are in milliseconds. */
public interface CacheSettings {
    Long getExpireAfterWrite();

    Long getExpireAfterAccess();

    Integer getMaxEntries();
}
