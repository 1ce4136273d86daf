/*
 * A Header whose name is fixed to Content-Type, so only the value varies.
 */
package app.http.request.model;

import kotlin.jvm.internal.Intrinsics;

public final class ContentTypeHeader extends Header {
    public ContentTypeHeader(String value) {
        super("Content-Type", value);
        Intrinsics.checkNotNullParameter(value, "value");
    }
}
