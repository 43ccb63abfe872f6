// Stand-in for Bamboo's host API com.atlassian.bamboo.util.PasswordMaskingUtils (no registry serves it).
package com.atlassian.bamboo.util;

import com.atlassian.bamboo.variable.VariableDefinition;
import java.util.Locale;

public final class PasswordMaskingUtils {
    private static final String[] SECRET_WORDS = {"password", "secret", "passphrase", "token"};

    private PasswordMaskingUtils() {
    }

    // True when the variable key contains one of the secret words, in any letter case.
    public static boolean shouldBeMasked(VariableDefinition variable) {
        String key = variable.getKey() == null ? "" : variable.getKey().toLowerCase(Locale.ROOT);
        for (String word : SECRET_WORDS) {
            if (key.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
