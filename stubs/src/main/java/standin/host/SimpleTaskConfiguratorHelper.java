// Stand-in implementation of Bamboo's TaskConfiguratorHelper: copies listed fields between form, config and context.
package standin.host;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskConfiguratorHelper;
import com.atlassian.bamboo.task.TaskDefinition;
import java.util.Map;

public class SimpleTaskConfiguratorHelper implements TaskConfiguratorHelper {

    // Copies each listed field's string value from the submitted form; fields the form lacks are skipped.
    @Override
    public void populateTaskConfigMapWithActionParameters(Map<String, String> config, ActionParametersMap params,
                                                          Iterable<String> keys) {
        for (String key : keys) {
            String value = params.getString(key);
            if (value != null) {
                config.put(key, value);
            }
        }
    }

    // Copies each listed field present in the task definition's configuration into the page context.
    @Override
    public void populateContextWithConfiguration(Map<String, Object> context, TaskDefinition taskDefinition,
                                                 Iterable<String> keys) {
        Map<String, String> configuration = taskDefinition.getConfiguration();
        for (String key : keys) {
            String value = configuration.get(key);
            if (value != null) {
                context.put(key, value);
            }
        }
    }
}
