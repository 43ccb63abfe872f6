// Stand-in for the host API com.atlassian.plugin.PluginInformation (no registry serves it).
package com.atlassian.plugin;

public class PluginInformation {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
