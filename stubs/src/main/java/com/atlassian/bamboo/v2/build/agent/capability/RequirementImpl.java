// Stand-in for Bamboo's host API com.atlassian.bamboo.v2.build.agent.capability.RequirementImpl (no registry serves it).
package com.atlassian.bamboo.v2.build.agent.capability;

/**
 * Unlike Bamboo, this stub exposes the fields only through toString.
 */
public class RequirementImpl implements Requirement {
    private final String key;
    private final boolean regexMatch;
    private final String match;

    public RequirementImpl(String key, boolean regexMatch, String match) {
        this.key = key;
        this.regexMatch = regexMatch;
        this.match = match;
    }

    @Override
    public String toString() {
        return "Requirement[key=" + key + ", regexMatch=" + regexMatch + ", match=" + match + "]";
    }
}
