// Stand-in for Bamboo's host API com.atlassian.bamboo.variable.CustomVariableContext (no registry serves it).
package com.atlassian.bamboo.variable;

import java.util.Map;

public interface CustomVariableContext {
    Map<String, VariableDefinitionContext> getVariableContexts();

    String substituteString(String text);
}
