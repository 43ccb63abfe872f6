// Stand-in for Bamboo's host API com.atlassian.bamboo.build.logger.LogInterceptor (no registry serves it).
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.LogEntry;

public interface LogInterceptor {
    void intercept(LogEntry logEntry);

    void interceptError(LogEntry logEntry);
}
