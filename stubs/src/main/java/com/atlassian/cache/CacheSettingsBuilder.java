// Stand-in for the host API com.atlassian.cache.CacheSettingsBuilder (no registry serves it).
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Boolean local;
    private Long expireAfterWrite;
    private Long expireAfterAccess;
    private Integer maxEntries;

    public CacheSettingsBuilder local() {
        local = Boolean.TRUE;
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
        final Boolean l = local;
        final Long w = expireAfterWrite;
        final Long a = expireAfterAccess;
        final Integer m = maxEntries;
        return new CacheSettings() {
            public Boolean getLocal() {
                return l;
            }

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
