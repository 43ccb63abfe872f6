// Stand-in for the host API com.atlassian.cache.CacheSettingsBuilder (no registry serves it).
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterWrite;
    private Long expireAfterAccess;
    private Integer maxEntries;

    /** Every cache here is local to this JVM. */
    public CacheSettingsBuilder local() {
        // Records nothing here, unlike atlassian-cache, whose builder keeps the local flag for the
        // settings it builds.
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        expireAfterWrite = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccess = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int max) {
        maxEntries = max;
        return this;
    }

    public CacheSettings build() {
        final Long w = expireAfterWrite;
        final Long a = expireAfterAccess;
        final Integer m = maxEntries;
        return new CacheSettings() {
            public Long getExpireAfterWrite() {
                return w;
            }

            public Long getExpireAfterAccess() {
                return a;
            }

            public Integer getMaxEntries() {
                return m;
            }
        };
    }
}
