// Stand-in for Bamboo's host API com.atlassian.bamboo.variable.VariableDefinitionContext (no registry serves it).
package com.atlassian.bamboo.variable;

public interface VariableDefinitionContext {
    String getValue();
}
