// Stand-in for the host API com.atlassian.applinks.api.application.stash.StashApplicationType (no registry serves it).
package com.atlassian.applinks.api.application.stash;

public interface StashApplicationType {
}
