/*
 * Supplies, as a no-argument Kotlin function, a new Paint in stroke style with white color and the
 * BuildConfig stroke width, and INSTANCE is a shared factory object that lazy initializers can
 * take.
 */
package app.overlay.render;

import android.graphics.Color;
import android.graphics.Paint;

import recording.sdk.BuildConfig;

public final class StrokePaintFactory extends kotlin.jvm.internal.Lambda<Paint> implements kotlin.jvm.functions.Function0<Paint> {
    public static final StrokePaintFactory INSTANCE = new StrokePaintFactory();

    public StrokePaintFactory() {
        super(0);
    }

    @Override
    public Paint invoke() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(BuildConfig.strokeWidth);
        return paint;
    }
}
