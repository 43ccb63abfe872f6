// Stand-in implementation of the host's ApplicationLink: a link to the Bitbucket replacement on loopback.
package standin.host;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import java.net.URI;

public class HostApplicationLink implements ApplicationLink {
    private final ApplicationId id;
    private final String rpcUrl;
    private final boolean needsAuthorisation;

    /**
     * rpcUrl is the base URL of the Bitbucket replacement (loopback only), e.g. "http://127.0.0.1:7990";
     * with needsAuthorisation every request fails with CredentialsRequiredException.
     */
    public HostApplicationLink(String id, String rpcUrl, boolean needsAuthorisation) {
        String host = URI.create(rpcUrl).getHost();
        if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) {
            throw new IllegalArgumentException("Only loopback application links are allowed: " + rpcUrl);
        }
        this.id = new ApplicationId(id);
        this.rpcUrl = rpcUrl.endsWith("/") ? rpcUrl.substring(0, rpcUrl.length() - 1) : rpcUrl;
        this.needsAuthorisation = needsAuthorisation;
    }

    @Override
    public ApplicationId getId() {
        return id;
    }

    /** The base URL without a trailing slash. */
    public String getRpcUrl() {
        return rpcUrl;
    }

    public boolean needsAuthorisation() {
        return needsAuthorisation;
    }

    @Override
    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return (methodType, url) -> new HostApplicationLinkRequest(this, methodType, url);
    }
}
