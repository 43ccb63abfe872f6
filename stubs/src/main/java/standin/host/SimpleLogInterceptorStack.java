// Stand-in implementation of Bamboo's LogInterceptorStack: interceptors called in the order they were added.
package standin.host;

import com.atlassian.bamboo.build.LogEntry;
import com.atlassian.bamboo.build.logger.LogInterceptor;
import com.atlassian.bamboo.build.logger.LogInterceptorStack;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleLogInterceptorStack implements LogInterceptorStack, LogInterceptor {
    private final List<LogInterceptor> interceptors = new CopyOnWriteArrayList<>();

    @Override
    public void add(LogInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    @Override
    public void remove(LogInterceptor interceptor) {
        interceptors.remove(interceptor);
    }

    @Override
    public void intercept(LogEntry logEntry) {
        for (LogInterceptor interceptor : interceptors) {
            interceptor.intercept(logEntry);
        }
    }

    @Override
    public void interceptError(LogEntry logEntry) {
        for (LogInterceptor interceptor : interceptors) {
            interceptor.interceptError(logEntry);
        }
    }
}
