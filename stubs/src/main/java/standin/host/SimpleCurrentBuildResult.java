// Stand-in implementation of Bamboo's CurrentBuildResult: custom build data and build errors.
package standin.host;

import com.atlassian.bamboo.v2.build.CurrentBuildResult;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleCurrentBuildResult implements CurrentBuildResult {
    private final Map<String, String> customBuildData = new HashMap<>();
    private final List<String> buildErrors = new ArrayList<>();

    @Override
    public Map<String, String> getCustomBuildData() {
        return customBuildData;
    }

    @Override
    public synchronized void addBuildErrors(Collection<String> errors) {
        buildErrors.addAll(errors);
    }

    public synchronized List<String> getBuildErrors() {
        return new ArrayList<>(buildErrors);
    }
}
