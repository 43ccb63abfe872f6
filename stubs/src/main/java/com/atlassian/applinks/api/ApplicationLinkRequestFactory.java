// Stand-in for the host API com.atlassian.applinks.api.ApplicationLinkRequestFactory (no registry serves it).
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

public interface ApplicationLinkRequestFactory {
    ApplicationLinkRequest createRequest(Request.MethodType methodType, String url);
}
