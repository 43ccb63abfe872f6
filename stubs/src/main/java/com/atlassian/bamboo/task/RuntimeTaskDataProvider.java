// Stand-in for Bamboo's host API com.atlassian.bamboo.task.RuntimeTaskDataProvider (no registry serves it).
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition;
import com.atlassian.bamboo.v2.build.CommonContext;
import java.util.Map;

public interface RuntimeTaskDataProvider {
    Map<String, String> populateRuntimeTaskData(TaskDefinition taskDefinition, CommonContext commonContext);

    void processRuntimeTaskData(TaskDefinition taskDefinition, CommonContext commonContext);

    void processRuntimeTaskData(RuntimeTaskDefinition runtimeTaskDefinition, CommonContext commonContext);

    // The value type is left open so this package needs no serialization type; implementations narrow it.
    Map<String, ?> createRuntimeTaskData(RuntimeTaskDefinition runtimeTaskDefinition, CommonContext commonContext);
}
