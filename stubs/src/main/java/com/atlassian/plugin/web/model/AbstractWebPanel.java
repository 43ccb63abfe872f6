// Stand-in for the host API com.atlassian.plugin.web.model.AbstractWebPanel (no registry serves it).
package com.atlassian.plugin.web.model;

import com.atlassian.plugin.PluginAccessor;
import java.util.Map;

public abstract class AbstractWebPanel {
    protected final PluginAccessor pluginAccessor;

    protected AbstractWebPanel(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public abstract String getHtml(Map<String, Object> context);
}
