// Stand-in for Bamboo's host API com.atlassian.bamboo.process.ProcessService (no registry serves it).
package com.atlassian.bamboo.process;

import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.utils.process.ExternalProcess;

public interface ProcessService {
    ExternalProcess createExternalProcess(TaskContext taskContext, ExternalProcessBuilder builder);
}
