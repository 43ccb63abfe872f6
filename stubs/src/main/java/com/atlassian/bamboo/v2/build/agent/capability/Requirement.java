// Stand-in for Bamboo's host API com.atlassian.bamboo.v2.build.agent.capability.Requirement (no registry serves it).
package com.atlassian.bamboo.v2.build.agent.capability;

public interface Requirement {
}
