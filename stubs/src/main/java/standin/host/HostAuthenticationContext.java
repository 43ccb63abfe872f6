// Stand-in implementation of the host's BambooAuthenticationContext: hands out one I18nBean.
package standin.host;

import com.atlassian.bamboo.user.BambooAuthenticationContext;
import com.atlassian.bamboo.utils.i18n.I18nBean;

public class HostAuthenticationContext implements BambooAuthenticationContext {
    private final I18nBean i18nBean;

    public HostAuthenticationContext(I18nBean i18nBean) {
        this.i18nBean = i18nBean;
    }

    @Override
    public I18nBean getI18NBean() {
        return i18nBean;
    }
}
