// Stand-in implementation of Bamboo's TaskDefinition: id and a mutable configuration.
package standin.host;

import com.atlassian.bamboo.task.TaskDefinition;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds an id and a mutable copy of the given configuration.
 */
public class SimpleTaskDefinition implements TaskDefinition {
    private final long id;
    private final Map<String, String> configuration;

    public SimpleTaskDefinition(long id, Map<String, String> configuration) {
        this.id = id;
        this.configuration = new HashMap<>(configuration);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
