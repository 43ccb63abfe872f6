// Stand-in for Bamboo's host API com.atlassian.bamboo.v2.build.CommonContext (no registry serves it).
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.vcs.configuration.PlanRepositoryDefinition;
import java.util.List;

public interface CommonContext {
    List<PlanRepositoryDefinition> getVcsRepositories();
}
