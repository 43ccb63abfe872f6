// Stand-in for Bamboo's host API com.atlassian.bamboo.variable.VariableDefinition (no registry serves it).
package com.atlassian.bamboo.variable;

public interface VariableDefinition {
    String getKey();

    String getValue();
}
