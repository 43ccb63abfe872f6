// Stand-in implementation of Bamboo's VariableDefinitionManager: global variables.
package standin.host;

import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionManager;
import java.util.ArrayList;
import java.util.List;

public class SimpleVariableDefinitionManager implements VariableDefinitionManager {
    private final List<VariableDefinition> globalVariables;

    public SimpleVariableDefinitionManager(List<VariableDefinition> globalVariables) {
        this.globalVariables = new ArrayList<>(globalVariables);
    }

    @Override
    public List<VariableDefinition> getGlobalVariables() {
        return new ArrayList<>(globalVariables);
    }

    // Declared here (the plug-in finds it reflectively by name on the implementation class); this host
    // holds global variables only.
    public List<VariableDefinition> getProjectVariables(long projectId) {
        return new ArrayList<>();
    }
}
