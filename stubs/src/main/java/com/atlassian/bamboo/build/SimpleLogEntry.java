// Stand-in for Bamboo's host API com.atlassian.bamboo.build.SimpleLogEntry (no registry serves it).
package com.atlassian.bamboo.build;

public class SimpleLogEntry implements LogEntry {
    // Kept private and non-final under this name: the plug-in rewrites it reflectively to mask secrets.
    private String log;

    public SimpleLogEntry(String log) {
        this.log = log;
    }

    @Override
    public String getLog() {
        return log;
    }

    @Override
    public String getUnstyledLog() {
        return log;
    }
}
