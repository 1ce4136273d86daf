package app.overlay;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files oldest first, by last modification time.
 */
public final class FileComparator implements Comparator<File> {

    @Override
    public int compare(File first, File second) {
        // lastModified() is 0 for a missing file, so missing files sort first. Equal times compare
        // as 0.
        return Long.compare(first.lastModified(), second.lastModified());
    }
}
