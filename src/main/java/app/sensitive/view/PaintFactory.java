/*
 * A Kotlin lambda singleton that builds the masking Paint. As the initializer of a lazy value, it
 * reads maskColor only once, on first access.
 */
package app.sensitive.view;

import android.graphics.Paint;

public final class PaintFactory extends kotlin.jvm.internal.Lambda<Paint> implements kotlin.jvm.functions.Function0<Paint> {
    public static final PaintFactory INSTANCE = new PaintFactory();

    public PaintFactory() {
        super(0);
    }

    @Override
    public Paint invoke() {
        Paint paint = new Paint();
        paint.setColor(SensitiveViewScanner.maskColor);
        return paint;
    }
}
