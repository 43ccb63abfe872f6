// Stand-in for Bamboo's host API com.atlassian.bamboo.v2.build.BuildContext (no registry serves it).
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition;
import java.util.List;

public interface BuildContext extends CommonContext {
    PlanResultKey getPlanResultKey();

    CurrentBuildResult getBuildResult();

    CurrentBuildResult getCurrentResult();

    List<RuntimeTaskDefinition> getRuntimeTaskDefinitions();

    BuildChanges getBuildChanges();
}
