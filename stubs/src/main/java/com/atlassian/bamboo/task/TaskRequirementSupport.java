// Stand-in for Bamboo's host API com.atlassian.bamboo.task.TaskRequirementSupport (no registry serves it).
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.v2.build.agent.capability.Requirement;
import java.util.Set;

public interface TaskRequirementSupport {
    Set<Requirement> calculateRequirements(TaskDefinition taskDefinition);
}
