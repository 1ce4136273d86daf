package app.overlay;

import android.graphics.Paint;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Shared paint for the bars that stand for lines of text; its colour is set before each draw.
 */
public final class LayoutHelper {

    /**
     * LazyKt.lazy is synchronized, so the paint is built once. Every user must set the colour
     * before drawing, because the last colour set stays.
     */
    public static final Lazy<Paint> textPaint = LazyKt.lazy(() -> {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    });

    private LayoutHelper() {
    }
}
