/*
 * Exposes Android's matrix scale-to-fit modes as an array indexed 0 to 3: FILL, START, CENTER,
 * END.
 */
package app.overlay;

import android.graphics.Matrix;

public final class ScaleFitModes {

  public static final ScaleFitModes instance = null;

  public static final Matrix.ScaleToFit[] scaleModes = {
    Matrix.ScaleToFit.FILL,
    Matrix.ScaleToFit.START,
    Matrix.ScaleToFit.CENTER,
    Matrix.ScaleToFit.END
  };
}
