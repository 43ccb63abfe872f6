// Stand-in for Bamboo's host API com.atlassian.bamboo.task.TaskContext (no registry serves it).
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.v2.build.BuildContext;
import java.io.File;
import java.util.Map;

public interface TaskContext {
    long getId();

    String getPluginKey();

    ConfigurationMap getConfigurationMap();

    Map<String, String> getRuntimeTaskContext();

    BuildLogger getBuildLogger();

    BuildContext getBuildContext();

    File getWorkingDirectory();

    File getRootDirectory();
}
