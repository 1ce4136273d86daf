package app.http.request.model.request;

import app.http.request.model.Header;
import app.http.request.model.Query;
import app.http.request.model.spec.RequestSpec;

import java.util.List;

/**
 * A JSON call: the body text is posted as application/json.
 */
public final class ApiRequest extends RequestSpec {
    public final String body;
    // Not read by the client; every caller passes 0.
    public final int flags;

    public ApiRequest(String url, String body, int flags, List<Query> queries, List<Header> headers, boolean relative, Object tag) {
        super(url, queries, headers, relative, tag);
        // The body is stored as given. Nothing checks here that it is valid JSON.
        this.body = body;
        this.flags = flags;
    }
}
