// Stand-in for Bamboo's host API com.atlassian.bamboo.task.TaskDefinition (no registry serves it).
package com.atlassian.bamboo.task;

import java.util.Map;

public interface TaskDefinition {
    long getId();

    Map<String, String> getConfiguration();
}
