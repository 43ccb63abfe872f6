// Stand-in for the host API com.atlassian.bamboo.security.EncryptionService (no registry serves it).
package com.atlassian.bamboo.security;

public interface EncryptionService {
    String decrypt(String encrypted) throws EncryptionException;
}
