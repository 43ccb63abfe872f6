// Stand-in for Bamboo's host API com.atlassian.bamboo.build.logger.LogInterceptorStack (no registry serves it).
package com.atlassian.bamboo.build.logger;

public interface LogInterceptorStack {
    void add(LogInterceptor interceptor);

    void remove(LogInterceptor interceptor);
}
