/*
 * A name and value pair for an HTTP request header. Kotlin null checks at construction reject a
 * null name or value.
 */
package app.http.request.model;

import kotlin.jvm.internal.Intrinsics;

public class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        this.name = name;
        this.value = value;
    }
}
