// Stand-in for Bamboo's host API com.atlassian.bamboo.plan.PlanResultKey (no registry serves it).
package com.atlassian.bamboo.plan;

public class PlanResultKey {
    private final String planKey;
    private final int buildNumber;

    public PlanResultKey(String planKey, int buildNumber) {
        this.planKey = planKey;
        this.buildNumber = buildNumber;
    }

    // For example "PROJ-PLAN-7".
    @Override
    public String toString() {
        return planKey + "-" + buildNumber;
    }
}
