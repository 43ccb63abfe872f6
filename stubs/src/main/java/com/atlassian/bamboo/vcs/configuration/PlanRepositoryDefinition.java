// Stand-in for Bamboo's host API com.atlassian.bamboo.vcs.configuration.PlanRepositoryDefinition (no registry serves it).
package com.atlassian.bamboo.vcs.configuration;

public interface PlanRepositoryDefinition {
    String getPluginKey();

    VcsLocationDefinition getVcsLocation();
}
