// Stand-in for Bamboo's host API com.atlassian.bamboo.task.TaskException (no registry serves it).
package com.atlassian.bamboo.task;

public class TaskException extends Exception {
    public TaskException(String message) {
        super(message);
    }

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
