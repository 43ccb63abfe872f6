// Stand-in implementation of the host's PluginAccessor: knows one installed plug-in and its version.
package standin.host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

public class HostPluginAccessor implements PluginAccessor {
    private final String pluginKey;
    private final PluginInformation information = new PluginInformation();

    public HostPluginAccessor(String pluginKey, String version) {
        this.pluginKey = pluginKey;
        this.information.setVersion(version);
    }

    /** The plug-in for its key, null for any other key. */
    @Override
    public Plugin getPlugin(String key) {
        return pluginKey.equals(key) ? () -> information : null;
    }
}
