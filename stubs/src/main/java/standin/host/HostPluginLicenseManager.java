// Stand-in implementation of the host's PluginLicenseManager: there is never a licence.
package standin.host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class HostPluginLicenseManager implements PluginLicenseManager {
    /** Always an absent Option (never null): no licence is installed. */
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
