// Stand-in implementation of Bamboo's EnvironmentVariableAccessor: parses "A=1 B='x y'" into a map.
package standin.host;

import com.atlassian.bamboo.process.CommandlineStringUtils;
import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleEnvironmentVariableAccessor implements EnvironmentVariableAccessor {

    // "A=1 B='x y'" gives A -> 1, B -> x y; null or blank gives an empty map; words without "=" are skipped.
    // The plug-in never asks for backslash processing.
    @Override
    public Map<String, String> splitEnvironmentAssignments(String assignments, boolean processBackslashes) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String word : CommandlineStringUtils.tokeniseCommandline(assignments)) {
            int eq = word.indexOf('=');
            if (eq > 0) {
                result.put(word.substring(0, eq), word.substring(eq + 1));
            }
        }
        return result;
    }
}
