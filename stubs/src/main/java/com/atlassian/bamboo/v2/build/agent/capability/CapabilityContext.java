// Stand-in for Bamboo's host API com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext (no registry serves it).
package com.atlassian.bamboo.v2.build.agent.capability;

public interface CapabilityContext {
    String getCapabilityValue(String key);
}
