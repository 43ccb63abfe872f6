// Stand-in for Bamboo's host API com.atlassian.bamboo.v2.build.CurrentBuildResult (no registry serves it).
package com.atlassian.bamboo.v2.build;

import java.util.Collection;
import java.util.Map;

public interface CurrentBuildResult {
    Map<String, String> getCustomBuildData();

    void addBuildErrors(Collection<String> errors);
}
