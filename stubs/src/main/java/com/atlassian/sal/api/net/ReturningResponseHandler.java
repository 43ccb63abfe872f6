// Stand-in for the host API com.atlassian.sal.api.net.ReturningResponseHandler (no registry serves it).
package com.atlassian.sal.api.net;

public interface ReturningResponseHandler<R extends Response, T> {
    T handle(R response) throws ResponseException;
}
