package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Small geometry and pixel helpers for the renderers.
 */
public final class GraphicsUtils {

    private GraphicsUtils() {
    }

    /**
     * Colour of the pixel at (dx, dy) inside the rect, or null when that point lies outside the
     * bitmap.
     */
    public static Integer sampleColor(Bitmap bitmap, Rect rect, int dx, int dy) {
        // dx and dy are offsets from the rect's top-left corner. The point must lie inside both
        // the bitmap and the rect.
        int x = rect.left + dx;
        int y = rect.top + dy;
        // getPixel throws for coordinates outside the bitmap, so these bounds are checked first.
        if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight() || x >= rect.right
                || y >= rect.bottom) {
            return null;
        }
        return bitmap.getPixel(x, y);
    }

    public static RectF toRectF(Rect rect) {
        return new RectF(rect);
    }

    /**
     * Moves each side of the rect inwards by the given amount, in place.
     */
    public static void inset(Rect rect, int left, int top, int right, int bottom) {
        // Negative amounts move a side outwards. Nothing stops left passing right.
        rect.left += left;
        rect.top += top;
        rect.right -= right;
        rect.bottom -= bottom;
    }

    /**
     * The overlap of both rects as a new rect, or null when they do not overlap.
     */
    public static Rect intersection(Rect first, Rect second) {
        // Rect.intersect changes the rect it is called on, so it works on a copy and leaves first
        // unchanged.
        Rect result = new Rect(first);
        return result.intersect(second) ? result : null;
    }
}
