// Stand-in for the host API com.atlassian.plugin.Plugin (no registry serves it).
package com.atlassian.plugin;

public interface Plugin {
    PluginInformation getPluginInformation();
}
