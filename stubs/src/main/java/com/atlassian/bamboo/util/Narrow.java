// Stand-in for Bamboo's host API com.atlassian.bamboo.util.Narrow (no registry serves it).
package com.atlassian.bamboo.util;

public final class Narrow {
    private Narrow() {
    }

    // The object as the given type, or null when it is not an instance of it.
    public static <T> T downTo(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }
}
