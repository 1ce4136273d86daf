package app.view.visibility;

import android.graphics.Rect;

/**
 * Where a TextView's compound drawable goes: the gravity to place it with and the strip that
 * contains it.
 */
public final class CompoundDrawableMetrics {

    /**
     * Gravity constant that positions the drawable inside bounds.
     */
    public final int gravity;

    public final Rect bounds;

    public CompoundDrawableMetrics(int gravity, Rect bounds) {
        this.gravity = gravity;
        this.bounds = bounds;
    }
}
