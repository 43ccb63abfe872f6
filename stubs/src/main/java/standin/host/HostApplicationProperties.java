// Stand-in implementation of the host's ApplicationProperties: a fixed base URL and host version.
package standin.host;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

public class HostApplicationProperties implements ApplicationProperties {
    private final String baseUrl;
    private final String version;

    /** baseUrl without a trailing slash, e.g. "http://127.0.0.1:8085"; version e.g. "9.6.0". */
    public HostApplicationProperties(String baseUrl, String version) {
        this.baseUrl = baseUrl;
        this.version = version;
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        return baseUrl;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
