// Stand-in for Bamboo's host API com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition (no registry serves it).
package com.atlassian.bamboo.task.runtime;

import java.util.Map;

public interface RuntimeTaskDefinition {
    String getPluginKey();

    Map<String, String> getConfiguration();

    Map<String, String> getRuntimeContext();
}
