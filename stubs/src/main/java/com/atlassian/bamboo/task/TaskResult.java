// Stand-in for Bamboo's host API com.atlassian.bamboo.task.TaskResult (no registry serves it).
package com.atlassian.bamboo.task;

public class TaskResult {
    private final TaskState taskState;

    public TaskResult(TaskState taskState) {
        this.taskState = taskState;
    }

    public TaskState getTaskState() {
        return taskState;
    }
}
