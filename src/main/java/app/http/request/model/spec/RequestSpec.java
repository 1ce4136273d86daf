package app.http.request.model.spec;

import app.http.request.model.Header;
import app.http.request.model.Query;

import java.util.List;

/**
 * Where a request goes: a URL that is either absolute or relative to the client's base URL, with
 * optional queries and headers (both may be null).
 */
public abstract class RequestSpec {
    public final String url;
    /**
     * Null means none, so every reader must check before iterating.
     */
    public final List<Query> queries;
    public final List<Header> headers;
    /**
     * When true, url is joined to the client's base URL. When false, url must already be a full
     * URL.
     */
    public final boolean relative;
    // Not read by the client; every caller passes null.
    public final Object tag;

    public RequestSpec(String url, List<Query> queries, List<Header> headers, boolean relative, Object tag) {
        this.url = url;
        this.queries = queries;
        this.headers = headers;
        this.relative = relative;
        this.tag = tag;
    }
}
