// Stand-in for Bamboo's host API com.atlassian.bamboo.build.logger.interceptors.ErrorMemorisingInterceptor (no registry serves it).
package com.atlassian.bamboo.build.logger.interceptors;

import com.atlassian.bamboo.build.LogEntry;
import com.atlassian.bamboo.build.logger.LogInterceptor;
import java.util.ArrayList;
import java.util.List;

// Remembers error entries; their text is read when asked, so later in-place masking is seen.
public class ErrorMemorisingInterceptor implements LogInterceptor {
    private final List<LogEntry> errors = new ArrayList<>();

    private ErrorMemorisingInterceptor() {
    }

    public static ErrorMemorisingInterceptor newInterceptor() {
        return new ErrorMemorisingInterceptor();
    }

    @Override
    public void intercept(LogEntry logEntry) {
    }

    @Override
    public synchronized void interceptError(LogEntry logEntry) {
        errors.add(logEntry);
    }

    public synchronized List<String> getErrorStringList() {
        List<String> result = new ArrayList<>();
        for (LogEntry entry : errors) {
            result.add(entry.getUnstyledLog());
        }
        return result;
    }
}
