/*
 * Converts dp values to pixels using the device-wide system display metrics. It also holds screen
 * width and height override fields that start at -1.
 */
package app.overlay;

import android.content.res.Resources;
import android.util.TypedValue;

public final class DisplayUtils {
  public static float screenWidthOverride;
  public static float screenHeightOverride;

  static {
    screenWidthOverride = -1.0f;
    screenHeightOverride = -1.0f;
  }

  /**
   * Example: on a display with density 2.0, 10 dp converts to 20 px.
   */
  public static final float dpToPx(float dp) {
    Resources resources = Resources.getSystem();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
  }
}
