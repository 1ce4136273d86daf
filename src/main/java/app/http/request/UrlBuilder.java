package app.http.request;

import app.http.request.model.Query;
import app.http.request.model.spec.RequestSpec;
import util.format.FormatKt;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import l.j.b.d_2;

public final class UrlBuilder {
    // Relative request URLs are prefixed with the base; queries are appended as name=value pairs.
    public static final URL buildUrl(String base, RequestSpec request) throws MalformedURLException {
        d_2.d(base, "base");
        d_2.d(request, "request");
        // Relative URLs are plain concatenation, so the base must end with a separator when the
        // path lacks one.
        String baseUrl = request.relative ? FormatKt.startBuilder(base).append(request.url).toString() : request.url;
        List<Query> queries = request.queries;
        d_2.d(baseUrl, "url");
        StringBuilder builder = new StringBuilder(baseUrl);
        // The '?' is added only when at least one query exists.
        if (!(queries == null || queries.isEmpty())) {
            builder.append('?');
        }
        if (queries != null) {
            int index = 0;
            for (Object next : queries) {
                int nextIndex = index + 1;
                // Guards against index overflow in very long iterations.
                if (index < 0) {
                    l.g.d_2.k();
                    throw null;
                }
                Query query = (Query) next;
                // Names and values are appended without URL encoding.
                builder.append(query.name + "=" + query.value);
                // No '&' after the last entry; for two queries a, b the result is "?a=1&b=2".
                if (index != l.g.d_2.c(queries)) {
                    builder.append('&');
                }
                index = nextIndex;
            }
        }
        return new URL(builder.toString());
    }
}
