// Stand-in for Bamboo's host API com.atlassian.bamboo.task.TaskConfiguratorHelper (no registry serves it).
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import java.util.Map;

public interface TaskConfiguratorHelper {
    void populateTaskConfigMapWithActionParameters(Map<String, String> config, ActionParametersMap params,
                                                   Iterable<String> keys);

    void populateContextWithConfiguration(Map<String, Object> context, TaskDefinition taskDefinition,
                                          Iterable<String> keys);
}
