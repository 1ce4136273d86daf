/*
 * Maps a line index of a StaticLayout to the pixel box of that line, packaged as a one-argument
 * Kotlin function.
 */
package app.overlay;

import android.graphics.Rect;
import android.text.StaticLayout;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class LineBoundsFunction extends Lambda<Rect> implements Function1<Integer, Rect> {
   public final StaticLayout layout;

   public LineBoundsFunction(StaticLayout layout) {
      // Arity 1 matches the single Integer parameter of invoke.
      super(1);
      this.layout = layout;
   }

   @Override
   public Rect invoke(Integer line) {
      int lineIndex = line.intValue();
      int left = (int)layout.getLineLeft(lineIndex);
      int baseline = layout.getLineBaseline(lineIndex);
      int lineLeft = (int)layout.getLineLeft(lineIndex);
      int lineMax = (int)layout.getLineMax(lineIndex);
      int bottomBaseline = layout.getLineBaseline(lineIndex);
      // Ascent is negative. With baseline 40, ascent -30 and descent 8, the box runs from top 10
      // to bottom 48. The right edge is the left edge plus the line width, and float edges are cut
      // to int.
      return new Rect(left, baseline + layout.getLineAscent(lineIndex), lineLeft + lineMax, bottomBaseline + layout.getLineDescent(lineIndex));
   }
}
