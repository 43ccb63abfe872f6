// Stand-in implementation of Bamboo's ConfigurationMap: a plain HashMap of task settings.
package standin.host;

import com.atlassian.bamboo.configuration.ConfigurationMap;
import java.util.HashMap;
import java.util.Map;

public class SimpleConfigurationMap extends HashMap<String, String> implements ConfigurationMap {
    public SimpleConfigurationMap() {
    }

    public SimpleConfigurationMap(Map<String, String> values) {
        super(values);
    }

    // "true" in any letter case is true; anything else, or a missing key, is false.
    @Override
    public boolean getAsBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }
}
