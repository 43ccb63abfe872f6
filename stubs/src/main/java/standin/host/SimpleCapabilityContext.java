// Stand-in implementation of Bamboo's CapabilityContext: the agent's capabilities as key -> value.
package standin.host;

import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext;
import java.util.HashMap;
import java.util.Map;

public class SimpleCapabilityContext implements CapabilityContext {
    private final Map<String, String> capabilities;

    public SimpleCapabilityContext(Map<String, String> capabilities) {
        this.capabilities = new HashMap<>(capabilities);
    }

    @Override
    public String getCapabilityValue(String key) {
        return capabilities.get(key);
    }
}
