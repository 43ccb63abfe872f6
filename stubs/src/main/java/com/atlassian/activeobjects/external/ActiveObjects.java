// Stand-in for the host API com.atlassian.activeobjects.external.ActiveObjects (no registry serves it).
package com.atlassian.activeobjects.external;

import net.java.ao.RawEntity;

public interface ActiveObjects {
    <T extends RawEntity<K>, K> T get(Class<T> type, K id);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);
}
