// Stand-in for the host API com.atlassian.cache.CacheSettings (no registry serves it).
package com.atlassian.cache;

/** Unset values are null; durations are in milliseconds. */
public interface CacheSettings {
    Boolean getLocal();

    Long getExpireAfterWrite();

    Long getExpireAfterAccess();

    Integer getMaxEntries();
}
