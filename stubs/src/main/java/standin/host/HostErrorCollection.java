// Stand-in implementation of the host's ErrorCollection: field errors and general error messages.
package standin.host;

import com.atlassian.bamboo.utils.error.ErrorCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostErrorCollection implements ErrorCollection {
    private final Map<String, List<String>> fieldErrors = new LinkedHashMap<>();
    private final List<String> errorMessages = new ArrayList<>();

    @Override
    public void addError(String field, String message) {
        fieldErrors.computeIfAbsent(field, f -> new ArrayList<>()).add(message);
    }

    @Override
    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    @Override
    public Map<String, List<String>> getFieldErrors() {
        return fieldErrors;
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }
}
