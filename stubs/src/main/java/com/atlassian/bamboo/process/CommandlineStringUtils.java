// Stand-in for Bamboo's host API com.atlassian.bamboo.process.CommandlineStringUtils (no registry serves it).
package com.atlassian.bamboo.process;

import java.util.ArrayList;
import java.util.List;

public final class CommandlineStringUtils {
    private CommandlineStringUtils() {
    }

    // Splits at whitespace outside quotes; '...' and "..." group text and are removed.
    public static List<String> tokeniseCommandline(String commandLine) {
        List<String> tokens = new ArrayList<>();
        if (commandLine == null) {
            return tokens;
        }
        StringBuilder current = new StringBuilder();
        boolean inToken = false;
        char quote = 0;
        for (char c : commandLine.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inToken = true;
            } else if (Character.isWhitespace(c)) {
                if (inToken) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
