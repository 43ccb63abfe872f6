// Stand-in for Bamboo's host API com.atlassian.bamboo.build.DefaultJob (no registry serves it).
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.chains.Chain;
import com.atlassian.bamboo.project.Project;

public class DefaultJob {
    private Chain parent;
    private Project project;

    public Chain getParent() {
        return parent;
    }

    public Project getProject() {
        return project;
    }
}
