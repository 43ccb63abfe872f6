// Stand-in for the host API com.atlassian.plugin.PluginAccessor (no registry serves it).
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);
}
