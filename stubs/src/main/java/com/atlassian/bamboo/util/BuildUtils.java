// Stand-in for Bamboo's host API com.atlassian.bamboo.util.BuildUtils (no registry serves it).
package com.atlassian.bamboo.util;

public final class BuildUtils {
    private BuildUtils() {
    }

    // The host version is taken from the system property "bamboo.version" (default 9.6.0).
    public static String getCurrentVersion() {
        return System.getProperty("bamboo.version", "9.6.0");
    }
}
