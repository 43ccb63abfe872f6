// Stand-in for Bamboo's host API com.atlassian.bamboo.v2.build.BuildRepositoryChanges (no registry serves it).
package com.atlassian.bamboo.v2.build;

public interface BuildRepositoryChanges {
    String getVcsRevisionKey();
}
