// Stand-in for the host API com.atlassian.sal.api.ApplicationProperties (no registry serves it).
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl(UrlMode urlMode);

    String getVersion();
}
