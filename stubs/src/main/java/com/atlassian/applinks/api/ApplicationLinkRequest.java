// Stand-in for the host API com.atlassian.applinks.api.ApplicationLinkRequest (no registry serves it).
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

public interface ApplicationLinkRequest extends Request {
}
