// Stand-in implementation of the host's ApplicationLinkRequest: a real HTTP call over java.net.http.
package standin.host;

import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class HostApplicationLinkRequest implements ApplicationLinkRequest {
    private final HostApplicationLink link;
    private final Request.MethodType methodType;
    private final String relativeUrl;
    private int connectionTimeoutMillis = 10_000;
    private int soTimeoutMillis = 10_000;

    public HostApplicationLinkRequest(HostApplicationLink link, Request.MethodType methodType, String relativeUrl) {
        this.link = link;
        this.methodType = methodType;
        this.relativeUrl = relativeUrl.startsWith("/") ? relativeUrl.substring(1) : relativeUrl;
    }

    @Override
    public Request setConnectionTimeout(int connectionTimeoutMillis) {
        this.connectionTimeoutMillis = connectionTimeoutMillis;
        return this;
    }

    @Override
    public Request setSoTimeout(int soTimeoutMillis) {
        this.soTimeoutMillis = soTimeoutMillis;
        return this;
    }

    /** Throws CredentialsRequiredException if the link needs authorisation, else GETs rpcUrl + "/" + url. */
    @Override
    public <T> T executeAndReturn(ReturningResponseHandler<? super Response, T> handler) throws ResponseException {
        if (link.needsAuthorisation()) {
            throw new HostCredentialsRequiredException(link);
        }
        // The request carries no credentials or signature of any kind, while a request from the
        // host's authenticated ApplicationLinkRequestFactory is sent with the link's configured
        // authentication.
        URI uri = URI.create(link.getRpcUrl() + "/" + relativeUrl);
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(connectionTimeoutMillis))
                .build();
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMillis(soTimeoutMillis))
                .method(methodType.name(), HttpRequest.BodyPublishers.noBody())
                .build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new ResponseException("Request to " + uri + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ResponseException("Request to " + uri + " interrupted", e);
        }
        return handler.handle(new HostResponse(response.statusCode(), response.body()));
    }
}
