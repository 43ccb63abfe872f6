// Stand-in for the host API com.atlassian.applinks.api.ApplicationLinkService (no registry serves it).
package com.atlassian.applinks.api;

public interface ApplicationLinkService {
    Iterable<ApplicationLink> getApplicationLinks(Class<?> type);

    ApplicationLink getPrimaryApplicationLink(Class<?> type);
}
