// Stand-in for the host API com.atlassian.sal.api.net.ResponseException (no registry serves it).
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {
    public ResponseException(String message) {
        super(message);
    }

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
