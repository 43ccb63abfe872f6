// Stand-in for the host API com.atlassian.applinks.api.CredentialsRequiredException (no registry serves it).
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;
import java.net.URI;

public abstract class CredentialsRequiredException extends ResponseException {
    protected CredentialsRequiredException(String message) {
        super(message);
    }

    public abstract URI getAuthorisationURI();

    public abstract URI getAuthorisationURI(URI callback);
}
