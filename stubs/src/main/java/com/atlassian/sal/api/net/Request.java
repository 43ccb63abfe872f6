// Stand-in for the host API com.atlassian.sal.api.net.Request (no registry serves it).
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType {
        GET
    }

    Request setConnectionTimeout(int connectionTimeoutMillis);

    Request setSoTimeout(int soTimeoutMillis);

    <T> T executeAndReturn(ReturningResponseHandler<? super Response, T> handler) throws ResponseException;
}
