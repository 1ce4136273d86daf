package app.http.request.model.part;

/**
 * A text field, sent as UTF-8.
 */
public final class StringPart extends MultipartPart {
    public final String value;

    public StringPart(String name, String value) {
        super(name);
        // There is no null check here. A null value is stored unchanged.
        this.value = value;
    }
}
