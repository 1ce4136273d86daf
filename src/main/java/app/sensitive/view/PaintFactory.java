package app.sensitive.view;

import android.graphics.Paint;

/**
 * Supplies a new Paint in the current mask color. A later change to maskColor does not affect a
 * Paint that already exists.
 */
public final class PaintFactory extends l.j.b.e_2 implements l.j.a.a_2<Paint> {
    public static final PaintFactory INSTANCE = new PaintFactory();

    public PaintFactory() {
        super(0);
    }

    @Override // l.j.a.a_2
    public Object a() {
        Paint paint = new Paint();
        paint.setColor(SensitiveViewScanner.maskColor);
        return paint;
    }
}
