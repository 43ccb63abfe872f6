// Stand-in implementation of Bamboo's RuntimeTaskDefinition: plug-in key, configuration, runtime data.
package standin.host;

import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores a plug-in key and copies of both given maps; getters return those same mutable copies.
 */
public class SimpleRuntimeTaskDefinition implements RuntimeTaskDefinition {
    private final String pluginKey;
    private final Map<String, String> configuration;
    private final Map<String, String> runtimeContext;

    public SimpleRuntimeTaskDefinition(String pluginKey, Map<String, String> configuration,
                                       Map<String, String> runtimeContext) {
        this.pluginKey = pluginKey;
        this.configuration = new HashMap<>(configuration);
        this.runtimeContext = new HashMap<>(runtimeContext);
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public Map<String, String> getConfiguration() {
        return configuration;
    }

    @Override
    public Map<String, String> getRuntimeContext() {
        return runtimeContext;
    }
}
