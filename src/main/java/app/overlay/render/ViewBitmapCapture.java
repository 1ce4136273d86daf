package app.overlay.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.sensitive.view.VideoSize;
import app.view.visibility.Size;
import java.lang.ref.WeakReference;
import java.util.List;
import recording.sdk.BuildConfig;

/**
 * Supplies a screenshot-colored bitmap sized to the optimal video size.
 */
public final class ViewBitmapCapture extends ViewCapturer {

    /**
     * This bitmap is reused as long as the requested size does not change.
     */
    public Bitmap cachedBitmap = null;

    /**
     * The view roots, draw flags and view and class lists are ignored; output is always a plain
     * color fill.
     */
    @Override
    public Bitmap renderViewRoots(
            List<? extends NativeScreenshotHandler.ViewRoot> viewRoots,
            Size viewRootsSize,
            VideoSize optimalVideoSize,
            boolean[] rootViewsToDraw,
            List<? extends WeakReference<View>> blacklistedViews,
            List<? extends WeakReference<View>> whitelistedViews,
            List<Class<Object>> blacklistedClasses) {
        // The bitmap is rebuilt only when its width or height differs from the requested size;
        // every caller with the same size gets the same instance, so a caller drawing on it
        // changes what later calls return.
        if ((cachedBitmap == null) || (optimalVideoSize.width != cachedBitmap.getWidth()) || (optimalVideoSize.height != cachedBitmap.getHeight())) {
            cachedBitmap = createScreenshotBitmap(optimalVideoSize);
        }

        // After the branch above the cache is non-null, since createBitmap returns a bitmap or
        // throws, so the fallback call is not reached in practice.
        return cachedBitmap != null ? cachedBitmap : createScreenshotBitmap(optimalVideoSize);

    }

    /**
     * Creates a bitmap with expected dimensions and sets the bitmap background color to the screenshot color
     *
     * @param optimalVideoSize expected dimensions
     * @return new bitmap
     */
    public final Bitmap createScreenshotBitmap(VideoSize optimalVideoSize) {
        Bitmap screenshotBitmap = Bitmap.createBitmap(optimalVideoSize.width, optimalVideoSize.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshotBitmap);
        // Fills every pixel, so the bitmap never holds prior content.
        canvas.drawColor(BuildConfig.screenshotColor);
        return screenshotBitmap;
    }
}
