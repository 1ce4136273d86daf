/*
 * Abstract base for anything that turns a list of view roots into one Bitmap, given the target
 * size and the view and class filters. A shared static flag sits beside the single abstract render
 * method.
 */
package app.overlay.render;

import android.graphics.Bitmap;
import android.view.View;

import app.sensitive.view.VideoSize;
import app.view.visibility.Size;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ViewCapturer {
    public ViewCapturer() {}

    /**
     * NONE is just a null reference, so comparing against it is a null check.
     */
    public static final ViewCapturer NONE = null;
    
    public abstract Bitmap renderViewRoots( List<? extends NativeScreenshotHandler.ViewRoot> viewRoots, Size viewRootsSize,
                                            VideoSize optimalVideoSize, boolean[] rootViewsToDraw,
                                            List<? extends WeakReference<View>> blacklistedViews,
                                            List<? extends WeakReference<View>> whitelistedViews,
                                            List<Class<Object>> blacklistedClasses );
    
    /**
     * Static, so one flag starting at false is shared by every capturer instance.
     */
    public static final AtomicBoolean capturing = new AtomicBoolean( false );
}
