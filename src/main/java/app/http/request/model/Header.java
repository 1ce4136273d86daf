package app.http.request.model;

import l.j.b.d_2;

/**
 * One request header as a name and value pair, both required non-null.
 */
public class Header {
    public final String name;
    public final String value;

    public Header(String name, String value) {
        d_2.d(name, "name");
        d_2.d(value, "value");
        this.name = name;
        this.value = value;
    }
}
