// Stand-in implementation of the host's sal Response: status code and body of a finished HTTP call.
package standin.host;

import com.atlassian.sal.api.net.Response;

public class HostResponse implements Response {
    private final int statusCode;
    private final String body;

    public HostResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public String getResponseBodyAsString() {
        return body;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    /** HTTP/2 and java.net.http carry no reason phrase, so a plain text is derived from the code. */
    @Override
    public String getStatusText() {
        switch (statusCode) {
            case 200: return "OK";
            case 201: return "Created";
            case 204: return "No Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            default: return "HTTP " + statusCode;
        }
    }

    @Override
    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }
}
