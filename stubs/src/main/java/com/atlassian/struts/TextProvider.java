// Stand-in for the host API com.atlassian.struts.TextProvider (no registry serves it).
package com.atlassian.struts;

public interface TextProvider {
    String getText(String key);
}
