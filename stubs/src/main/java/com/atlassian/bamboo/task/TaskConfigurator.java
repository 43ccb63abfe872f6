// Stand-in for Bamboo's host API com.atlassian.bamboo.task.TaskConfigurator (no registry serves it).
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import java.util.Map;

/**
 * Bamboo's interface also declares populateContextForView, which this stub leaves out.
 */
public interface TaskConfigurator {
    Map<String, String> generateTaskConfigMap(ActionParametersMap params, TaskDefinition previousTaskDefinition);

    void validate(ActionParametersMap params, ErrorCollection errorCollection);

    void populateContextForCreate(Map<String, Object> context);

    void populateContextForEdit(Map<String, Object> context, TaskDefinition taskDefinition);
}
