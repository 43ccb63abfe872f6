// Stand-in implementation of Bamboo's EnvironmentVariableAccessor: parses "A=1 B='x y'" into a map.
package standin.host;

import com.atlassian.bamboo.process.EnvironmentVariableAccessor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleEnvironmentVariableAccessor implements EnvironmentVariableAccessor {

    // Null or blank gives an empty map; words without "=" are skipped. With processBackslashes,
    // a backslash outside single quotes takes the next character literally.
    @Override
    public Map<String, String> splitEnvironmentAssignments(String assignments, boolean processBackslashes) {
        Map<String, String> result = new LinkedHashMap<>();
        if (assignments == null || assignments.isBlank()) {
            return result;
        }
        for (String word : words(assignments, processBackslashes)) {
            int eq = word.indexOf('=');
            if (eq > 0) {
                result.put(word.substring(0, eq), word.substring(eq + 1));
            }
        }
        return result;
    }

    private static List<String> words(String text, boolean processBackslashes) {
        List<String> words = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inWord = false;
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (processBackslashes && c == '\\' && quote != '\'' && i + 1 < text.length()) {
                current.append(text.charAt(++i));
                inWord = true;
            } else if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) {
                    words.add(current.toString());
                    current.setLength(0);
                    inWord = false;
                }
            } else {
                current.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(current.toString());
        }
        return words;
    }
}
