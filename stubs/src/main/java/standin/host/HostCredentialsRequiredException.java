// Stand-in implementation of the host's CredentialsRequiredException: authorisation URIs on the link's rpcUrl.
package standin.host;

import com.atlassian.applinks.api.CredentialsRequiredException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HostCredentialsRequiredException extends CredentialsRequiredException {
    private final HostApplicationLink link;

    public HostCredentialsRequiredException(HostApplicationLink link) {
        super("You do not have an authorized access token for the remote resource " + link.getRpcUrl());
        this.link = link;
    }

    @Override
    public URI getAuthorisationURI() {
        return getAuthorisationURI(null);
    }

    /** rpcUrl + "/plugins/servlet/applinks/oauth/login-dance/authorize?applicationLinkID=ID[&redirectUrl=CALLBACK]". */
    @Override
    public URI getAuthorisationURI(URI callback) {
        StringBuilder uri = new StringBuilder(link.getRpcUrl())
                .append("/plugins/servlet/applinks/oauth/login-dance/authorize?applicationLinkID=")
                .append(URLEncoder.encode(link.getId().get(), StandardCharsets.UTF_8));
        if (callback != null) {
            uri.append("&redirectUrl=").append(URLEncoder.encode(callback.toString(), StandardCharsets.UTF_8));
        }
        return URI.create(uri.toString());
    }
}
