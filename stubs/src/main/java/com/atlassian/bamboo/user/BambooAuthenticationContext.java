// Stand-in for the host API com.atlassian.bamboo.user.BambooAuthenticationContext (no registry serves it).
package com.atlassian.bamboo.user;

import com.atlassian.bamboo.utils.i18n.I18nBean;

public interface BambooAuthenticationContext {
    I18nBean getI18NBean();
}
