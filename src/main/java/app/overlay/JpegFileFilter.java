/*
 * Shared file filter that accepts files whose names end in "jpg".
 */
package app.overlay;

import java.io.File;
import java.io.FileFilter;

import kotlin.text.StringsKt;

public final class JpegFileFilter implements FileFilter {

  public static final JpegFileFilter instance = new JpegFileFilter();

  @Override
  public final boolean accept(File file) {
    String name = file.getName();

    // Case-sensitive suffix test with no dot, so a.JPG and a.jpeg are rejected while a file named
    // notjpg passes.
    return StringsKt.endsWith(name, "jpg", false);
  }
}
