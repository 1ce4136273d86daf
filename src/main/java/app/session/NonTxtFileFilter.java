package app.session;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts any name not ending in "txt", so "a.txt" and also "logtxt" are both rejected.
 */
public class NonTxtFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        String filename = pathname.getName();

        return !filename.endsWith("txt");
    }
}
