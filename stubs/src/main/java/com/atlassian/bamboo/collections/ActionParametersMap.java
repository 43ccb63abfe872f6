// Stand-in for the host API com.atlassian.bamboo.collections.ActionParametersMap (no registry serves it).
package com.atlassian.bamboo.collections;

import java.util.Map;

/** Form values are stored as String[]. */
public interface ActionParametersMap extends Map<String, Object> {
    /** The first value of the key, or null. */
    String getString(String key);

    /** Boolean.parseBoolean of getString(key). */
    boolean getBoolean(String key);
}
