// Stand-in for the host API com.atlassian.applinks.api.ApplicationLink (no registry serves it).
package com.atlassian.applinks.api;

public interface ApplicationLink {
    ApplicationId getId();

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();
}
