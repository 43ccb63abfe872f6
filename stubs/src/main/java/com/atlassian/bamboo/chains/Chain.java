// Stand-in for Bamboo's host API com.atlassian.bamboo.chains.Chain (no registry serves it): a job's plan.
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.variable.VariableDefinition;
import java.util.List;

public interface Chain {
    List<VariableDefinition> getVariables();
}
