// Stand-in for Bamboo's host API com.atlassian.bamboo.vcs.configuration.VcsLocationDefinition (no registry serves it).
package com.atlassian.bamboo.vcs.configuration;

import java.util.Map;

public interface VcsLocationDefinition {
    Map<String, String> getConfiguration();
}
