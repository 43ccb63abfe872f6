// Stand-in for Bamboo's host API com.atlassian.bamboo.configuration.ConfigurationMap (no registry serves it).
package com.atlassian.bamboo.configuration;

import java.util.Map;

public interface ConfigurationMap extends Map<String, String> {
    boolean getAsBoolean(String key);
}
