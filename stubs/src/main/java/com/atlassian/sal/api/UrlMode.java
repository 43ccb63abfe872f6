// Stand-in for the host API com.atlassian.sal.api.UrlMode (no registry serves it).
package com.atlassian.sal.api;

public enum UrlMode {
    AUTO
}
