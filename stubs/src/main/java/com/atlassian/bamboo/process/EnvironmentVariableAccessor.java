// Stand-in for Bamboo's host API com.atlassian.bamboo.process.EnvironmentVariableAccessor (no registry serves it).
package com.atlassian.bamboo.process;

import java.util.Map;

public interface EnvironmentVariableAccessor {
    Map<String, String> splitEnvironmentAssignments(String assignments, boolean processBackslashes);
}
