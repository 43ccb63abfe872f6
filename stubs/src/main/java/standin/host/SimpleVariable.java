// Stand-in implementation of Bamboo's VariableDefinition and VariableDefinitionContext: a key and its value.
package standin.host;

import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.bamboo.variable.VariableDefinitionContext;

public class SimpleVariable implements VariableDefinition, VariableDefinitionContext {
    private final String key;
    private final String value;

    public SimpleVariable(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}
