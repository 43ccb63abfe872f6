// Stand-in implementation of the host's EncryptionService: a reversible "enc:" + Base64 encoding (no secrecy).
package standin.host;

import com.atlassian.bamboo.security.EncryptionException;
import com.atlassian.bamboo.security.EncryptionService;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64EncryptionService implements EncryptionService {
    public static final String PREFIX = "enc:";

    public String encrypt(String plain) {
        return PREFIX + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    /** Throws EncryptionException for null, a string without the prefix or invalid Base64. */
    @Override
    public String decrypt(String encrypted) throws EncryptionException {
        if (encrypted == null || !encrypted.startsWith(PREFIX)) {
            throw new EncryptionException("Not an encrypted value");
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new EncryptionException("Malformed encrypted value", e);
        }
    }
}
