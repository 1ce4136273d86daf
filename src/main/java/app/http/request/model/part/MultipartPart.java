package app.http.request.model.part;

/**
 * One named field of a multipart body.
 */
public abstract class MultipartPart {
    public final String name;

    public MultipartPart(String name) {
        // A null or repeated name is stored as given.
        this.name = name;
    }
}
