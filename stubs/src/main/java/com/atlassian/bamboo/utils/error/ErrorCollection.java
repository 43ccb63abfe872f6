// Stand-in for the host API com.atlassian.bamboo.utils.error.ErrorCollection (no registry serves it).
package com.atlassian.bamboo.utils.error;

import java.util.List;
import java.util.Map;

public interface ErrorCollection {
    void addError(String field, String message);

    void addErrorMessage(String message);

    Map<String, List<String>> getFieldErrors();
}
