// Stand-in for Bamboo's host API com.atlassian.bamboo.build.LogEntry (no registry serves it).
package com.atlassian.bamboo.build;

public interface LogEntry {
    String getLog();

    String getUnstyledLog();
}
