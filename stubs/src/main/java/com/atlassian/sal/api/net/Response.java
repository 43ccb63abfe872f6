// Stand-in for the host API com.atlassian.sal.api.net.Response (no registry serves it).
package com.atlassian.sal.api.net;

public interface Response {
    String getResponseBodyAsString();

    int getStatusCode();

    String getStatusText();

    boolean isSuccessful();
}
