package app.http.request.model.part;

import java.io.File;

/**
 * A file field: the file's bytes are sent under its own file name.
 */
public final class FilePart extends MultipartPart {
    public final File file;

    public FilePart(String name, File file) {
        super(name);
        // There is no check that the file exists. It is stored as given.
        this.file = file;
    }
}
