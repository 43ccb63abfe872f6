// Stand-in for Bamboo's host API com.atlassian.bamboo.task.TaskState (no registry serves it).
package com.atlassian.bamboo.task;

public enum TaskState {
    SUCCESS, FAILED, ERROR
}
