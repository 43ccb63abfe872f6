// Stand-in implementation of Bamboo's VariableDefinitionManager: global and per-project variables.
package standin.host;

import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleVariableDefinitionManager implements VariableDefinitionManager {
    private final List<VariableDefinition> globalVariables;
    private final Map<Long, List<VariableDefinition>> projectVariables = new HashMap<>();

    public SimpleVariableDefinitionManager(List<VariableDefinition> globalVariables) {
        this.globalVariables = new ArrayList<>(globalVariables);
    }

    @Override
    public List<VariableDefinition> getGlobalVariables() {
        return new ArrayList<>(globalVariables);
    }

    public void setProjectVariables(long projectId, List<VariableDefinition> variables) {
        projectVariables.put(projectId, new ArrayList<>(variables));
    }

    // Declared here (the plug-in finds it reflectively by name on the implementation class).
    public List<VariableDefinition> getProjectVariables(long projectId) {
        return new ArrayList<>(projectVariables.getOrDefault(projectId, List.of()));
    }
}
