/*
 * Assembles the final request URL from a base and a RequestSpec. The query string is built by hand
 * before java.net.URL parses the result, so a malformed string reaches the caller as
 * MalformedURLException.
 */
package app.http.request;

import android.net.Uri;

import app.http.request.model.Query;
import app.http.request.model.spec.RequestSpec;
import app.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class UrlBuilder {
    // Relative request URLs are prefixed with the base; queries are appended as name=value pairs.
    public static final URL buildUrl(String base, RequestSpec request) throws MalformedURLException {
        Intrinsics.checkNotNullParameter(base, "base");
        Intrinsics.checkNotNullParameter(request, "request");
        // Plain concatenation inserts no slash, so the base and the relative url must supply it
        // between them.
        String url = request.relative ? Strings.startBuilder(base).append(request.url).toString() : request.url;
        List<Query> queries = request.queries;
        Intrinsics.checkNotNullParameter(url, "url");
        StringBuilder builder = new StringBuilder(url);
        // The '?' is added only when at least one query exists, so a null or empty list yields the
        // bare URL.
        if (!(queries == null || queries.isEmpty())) {
            builder.append('?');
        }
        if (queries != null) {
            int index = 0;
            for (Query query : queries) {
                int nextIndex = index + 1;
                // Guards the running index against int overflow, in the same way as Kotlin's
                // indexed iteration.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                // Names and values are URL encoded, so each pair reaches the server whole.
                builder.append(Uri.encode(query.name) + "=" + Uri.encode(query.value));
                // A separator follows every pair except the last. Example: queries (a,1) and (b,2)
                // append ?a=1&b=2.
                if (index != CollectionsKt.getLastIndex(queries)) {
                    builder.append('&');
                }
                index = nextIndex;
            }
        }
        return new URL(builder.toString());
    }
}
