// Stand-in implementation of Bamboo's ResultsSummary: one finished job's custom build data.
package standin.host;

import com.atlassian.bamboo.resultsummary.ResultsSummary;
import java.util.HashMap;
import java.util.Map;

public class SimpleResultsSummary implements ResultsSummary {
    private final Map<String, String> customBuildData;

    public SimpleResultsSummary(Map<String, String> customBuildData) {
        this.customBuildData = new HashMap<>(customBuildData);
    }

    @Override
    public Map<String, String> getCustomBuildData() {
        return customBuildData;
    }
}
