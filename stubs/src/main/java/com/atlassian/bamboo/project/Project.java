// Stand-in for Bamboo's host API com.atlassian.bamboo.project.Project (no registry serves it).
package com.atlassian.bamboo.project;

public interface Project {
    long getId();
}
