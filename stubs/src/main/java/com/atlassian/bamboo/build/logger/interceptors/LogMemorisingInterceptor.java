// Stand-in for Bamboo's host API com.atlassian.bamboo.build.logger.interceptors.LogMemorisingInterceptor (no registry serves it).
package com.atlassian.bamboo.build.logger.interceptors;

import com.atlassian.bamboo.build.LogEntry;
import com.atlassian.bamboo.build.logger.LogInterceptor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

// Remembers the last N entries, build and error entries alike, in arrival order.
public class LogMemorisingInterceptor implements LogInterceptor {
    private final int maxEntries;
    private final Deque<LogEntry> entries = new ArrayDeque<>();

    public LogMemorisingInterceptor(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    public synchronized void intercept(LogEntry logEntry) {
        entries.addLast(logEntry);
        while (entries.size() > maxEntries) {
            entries.removeFirst();
        }
    }

    @Override
    public void interceptError(LogEntry logEntry) {
        intercept(logEntry);
    }

    public synchronized List<LogEntry> getLogEntries() {
        return new ArrayList<>(entries);
    }
}
