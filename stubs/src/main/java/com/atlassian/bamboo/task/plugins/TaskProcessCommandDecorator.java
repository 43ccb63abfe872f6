// Stand-in for Bamboo's host API com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator (no registry serves it).
package com.atlassian.bamboo.task.plugins;

import com.atlassian.bamboo.task.TaskContext;
import java.util.List;

public interface TaskProcessCommandDecorator {
    List<String> decorate(TaskContext taskContext, List<String> command);
}
