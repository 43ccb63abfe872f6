// Stand-in for Bamboo's host API com.atlassian.bamboo.task.TaskResultBuilder (no registry serves it).
package com.atlassian.bamboo.task;

import com.atlassian.utils.process.ExternalProcess;

public class TaskResultBuilder {
    private TaskState state = TaskState.SUCCESS;

    private TaskResultBuilder() {
    }

    public static TaskResultBuilder newBuilder(TaskContext taskContext) {
        return new TaskResultBuilder();
    }

    public TaskResultBuilder setState(TaskState state) {
        this.state = state;
        return this;
    }

    public TaskResultBuilder failed() {
        return setState(TaskState.FAILED);
    }

    public TaskResultBuilder failedWithError() {
        return setState(TaskState.ERROR);
    }

    // Fails the result when the process ended with another exit code than the expected one.
    public TaskResultBuilder checkReturnCode(ExternalProcess process, int expectedReturnCode) {
        if (process.getHandler().getExitCode() != expectedReturnCode) {
            failed();
        }
        return this;
    }

    public TaskResult build() {
        return new TaskResult(state);
    }
}
