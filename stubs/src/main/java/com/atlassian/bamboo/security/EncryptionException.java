// Stand-in for the host API com.atlassian.bamboo.security.EncryptionException (no registry serves it).
package com.atlassian.bamboo.security;

public class EncryptionException extends RuntimeException {
    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
