// Stand-in for Bamboo's host API com.atlassian.bamboo.variable.VariableDefinitionManager (no registry serves it).
package com.atlassian.bamboo.variable;

import java.util.List;

public interface VariableDefinitionManager {
    List<VariableDefinition> getGlobalVariables();
}
