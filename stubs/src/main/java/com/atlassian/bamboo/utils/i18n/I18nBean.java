// Stand-in for the host API com.atlassian.bamboo.utils.i18n.I18nBean (no registry serves it).
package com.atlassian.bamboo.utils.i18n;

public interface I18nBean {
    String getText(String key, Object[] args);
}
