package app.http.request.model.request;

import app.http.request.model.Header;
import app.http.request.model.Query;
import app.http.request.model.part.MultipartPart;
import app.http.request.model.spec.RequestSpec;

import java.util.List;

/**
 * A multipart/form-data call; the parts are written in list order.
 */
public final class MultipartRequest extends RequestSpec {
    public final List<MultipartPart> parts;

    public MultipartRequest(String url, List<MultipartPart> parts, List<Query> queries, List<Header> headers, boolean relative, Object tag) {
        super(url, queries, headers, relative, tag);
        // The list is kept by reference, not copied, so later changes by the caller alter the
        // parts sent.
        this.parts = parts;
    }
}
