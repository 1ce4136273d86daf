package app.http.request.model;

import l.j.b.d_2;

/**
 * A header fixed to the name "Content-Type".
 */
public final class ContentTypeHeader extends Header {
    public ContentTypeHeader(String value) {
        super("Content-Type", value);
        d_2.d(value, "value");
    }
}
