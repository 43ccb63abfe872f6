// Stand-in for Bamboo's host API com.atlassian.bamboo.build.logger.BuildLogger (no registry serves it).
package com.atlassian.bamboo.build.logger;

public interface BuildLogger {
    void addBuildLogEntry(String logString);

    void addErrorLogEntry(String logString);

    LogInterceptorStack getInterceptorStack();
}
