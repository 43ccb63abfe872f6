// Stand-in implementation of Bamboo's BuildLogger: passes entries through the interceptors, then keeps them.
package standin.host;

import com.atlassian.bamboo.build.ErrorLogEntry;
import com.atlassian.bamboo.build.LogEntry;
import com.atlassian.bamboo.build.SimpleLogEntry;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.build.logger.LogInterceptorStack;
import java.util.ArrayList;
import java.util.List;

public class SimpleBuildLogger implements BuildLogger {
    private final SimpleLogInterceptorStack interceptorStack = new SimpleLogInterceptorStack();
    private final List<LogEntry> entries = new ArrayList<>();

    @Override
    public synchronized void addBuildLogEntry(String logString) {
        LogEntry entry = new SimpleLogEntry(logString);
        interceptorStack.intercept(entry);
        entries.add(entry);
    }

    @Override
    public synchronized void addErrorLogEntry(String logString) {
        LogEntry entry = new ErrorLogEntry(logString);
        interceptorStack.interceptError(entry);
        entries.add(entry);
    }

    @Override
    public LogInterceptorStack getInterceptorStack() {
        return interceptorStack;
    }

    // The stored entries in order, as the interceptors left them (error entries are ErrorLogEntry).
    public synchronized List<LogEntry> getLogEntries() {
        return new ArrayList<>(entries);
    }
}
