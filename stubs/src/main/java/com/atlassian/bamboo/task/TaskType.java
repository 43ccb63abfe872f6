// Stand-in for Bamboo's host API com.atlassian.bamboo.task.TaskType (no registry serves it).
package com.atlassian.bamboo.task;

public interface TaskType {
    TaskResult execute(TaskContext taskContext) throws TaskException;
}
