// Stand-in implementation of Bamboo's CustomVariableContext: build variables (names without "bamboo.").
package standin.host;

import com.atlassian.bamboo.variable.CustomVariableContext;
import com.atlassian.bamboo.variable.VariableDefinitionContext;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleCustomVariableContext implements CustomVariableContext {
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{bamboo\\.([^}]+)\\}");
    private final Map<String, String> variables;

    public SimpleCustomVariableContext(Map<String, String> variables) {
        this.variables = new HashMap<>(variables);
    }

    @Override
    public Map<String, VariableDefinitionContext> getVariableContexts() {
        Map<String, VariableDefinitionContext> contexts = new HashMap<>();
        variables.forEach((name, value) -> contexts.put(name, new SimpleVariable(name, value)));
        return contexts;
    }

    // Replaces each ${bamboo.NAME} of a known variable with its value; unknown references stay.
    @Override
    public String substituteString(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = variables.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
