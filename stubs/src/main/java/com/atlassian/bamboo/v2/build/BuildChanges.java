// Stand-in for Bamboo's host API com.atlassian.bamboo.v2.build.BuildChanges (no registry serves it).
package com.atlassian.bamboo.v2.build;

import java.util.List;

public interface BuildChanges {
    List<BuildRepositoryChanges> getRepositoryChanges();
}
