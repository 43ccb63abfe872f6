// Stand-in implementation of Bamboo's TaskContext: what a running task sees, all fields settable.
package standin.host;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.v2.build.BuildContext;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SimpleTaskContext implements TaskContext {
    private final long id;
    private final String pluginKey;
    private final BuildContext buildContext;
    private final BuildLogger buildLogger;
    private final File workingDirectory;
    private File rootDirectory;
    private ConfigurationMap configurationMap = new SimpleConfigurationMap();
    private Map<String, String> runtimeTaskContext = new HashMap<>();

    // The root directory starts as the working directory.
    public SimpleTaskContext(long id, String pluginKey, BuildContext buildContext, BuildLogger buildLogger,
                             File workingDirectory) {
        this.id = id;
        this.pluginKey = pluginKey;
        this.buildContext = buildContext;
        this.buildLogger = buildLogger;
        this.workingDirectory = workingDirectory;
        // Unless setRootDirectory is called, both getters return the same directory; in Bamboo, a
        // task's working directory can be a subdirectory of the build's root directory.
        this.rootDirectory = workingDirectory;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public ConfigurationMap getConfigurationMap() {
        return configurationMap;
    }

    public void setConfigurationMap(ConfigurationMap configurationMap) {
        this.configurationMap = configurationMap;
    }

    @Override
    public Map<String, String> getRuntimeTaskContext() {
        return runtimeTaskContext;
    }

    public void setRuntimeTaskContext(Map<String, String> runtimeTaskContext) {
        this.runtimeTaskContext = runtimeTaskContext;
    }

    @Override
    public BuildLogger getBuildLogger() {
        return buildLogger;
    }

    @Override
    public BuildContext getBuildContext() {
        return buildContext;
    }

    @Override
    public File getWorkingDirectory() {
        return workingDirectory;
    }

    @Override
    public File getRootDirectory() {
        return rootDirectory;
    }

    public void setRootDirectory(File rootDirectory) {
        this.rootDirectory = rootDirectory;
    }
}
