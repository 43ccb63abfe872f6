// Stand-in for Bamboo's host API com.atlassian.bamboo.build.CustomBuildProcessorServer (no registry serves it).
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.v2.build.BuildContext;

public interface CustomBuildProcessorServer {
    void init(BuildContext buildContext);

    BuildContext call() throws Exception;
}
