package app.overlay.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.overlay.ContextHolder;
import app.overlay.Reflection;
import app.sensitive.view.SensitiveViewScanner;
import app.sensitive.view.VideoSize;
import app.sensitive.view.ViewRects;
import app.view.visibility.Size;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Captures the real pixels of the app's windows: every shown window root is drawn with View.draw
 * into the frame, in window order, and the sensitive views are painted over with the mask colour.
 */
public final class NativeScreenshotHandler extends ViewCapturer {

    /**
     * Last picture of each root, reused while the root's window has not drawn.
     */
    public final Map<View, Bitmap> rootPictures = new WeakHashMap<>();

    /**
     * Created on the first surface copy. Its thread is never quit.
     */
    private Handler pixelCopyHandler;

    /**
     * The shown window roots of the app, bottom window first, each with its on-screen rect and
     * window layout params. The rects are in the current display orientation; the caller turns the
     * finished frame for a rotation. Empty when the window manager cannot be read.
     */
    public List<ViewRoot> getViewRoots(int rotation) {
        List<ViewRoot> viewRoots = new ArrayList<>();
        try {
            // This is a hidden platform class read by reflection. Any failure here lands in the
            // catch and yields an empty list.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            List<?> roots = (List<?>) Reflection.getFieldValue("mRoots", global);
            List<?> params = (List<?>) Reflection.getFieldValue("mParams", global);
            if (roots == null || params == null) {
                return viewRoots;
            }
            Object[] rootArray;
            Object[] paramArray;
            // The window manager's lock is held only while both lists are copied, so roots and
            // params stay paired. A null lock throws and ends in the catch.
            synchronized (Reflection.getFieldValue("mLock", global)) {
                rootArray = roots.toArray();
                paramArray = params.toArray();
            }
            // Index i pairs a root with its params, so the loop stops at the shorter list.
            for (int i = 0; i < rootArray.length && i < paramArray.length; i++) {
                View view = (View) Reflection.getFieldValue("mView", rootArray[i]);
                // Hidden or not yet laid out windows are skipped, since a zero size cannot make a
                // bitmap.
                if (view == null || !view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0) {
                    continue;
                }
                viewRoots.add(new ViewRoot(view, ViewRects.toRect(view), (WindowManager.LayoutParams) paramArray[i]));
            }
        } catch (Exception e) {
            // A failure partway drops the roots already found, so the result is either complete or
            // empty.
            viewRoots.clear();
        }
        return viewRoots;
    }

    /**
     * Draws the roots into a frame of the optimal video size, scaled from the roots' size. A window
     * that asks to dim what lies behind darkens the roots drawn before it. A root whose draw flag is
     * false is taken from its last picture when there is one. Sensitive views are masked last.
     */
    @Override
    public Bitmap renderViewRoots(List<? extends ViewRoot> viewRoots, Size viewRootsSize,
                                  VideoSize optimalVideoSize, boolean[] rootViewsToDraw,
                                  List<? extends WeakReference<View>> blacklistedViews,
                                  List<? extends WeakReference<View>> whitelistedViews,
                                  List<Class<Object>> blacklistedClasses) {
        Bitmap frame = Bitmap.createBitmap(optimalVideoSize.width, optimalVideoSize.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // For example, roots 1080 wide into a 540-wide video give a scale of 0.5.
        float scaleX = (float) optimalVideoSize.width / viewRootsSize.width;
        float scaleY = (float) optimalVideoSize.height / viewRootsSize.height;
        boolean surfaceCapture = isSurfaceCaptureEnabled();
        for (int i = 0; i < viewRoots.size(); i++) {
            ViewRoot root = viewRoots.get(i);
            WindowManager.LayoutParams lp = root.layoutParams;
            // The dim is drawn before this root, so it darkens only roots already on the frame. A
            // dimAmount of 0.6 gives alpha 153.
            if (lp != null && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawARGB((int) (255 * lp.dimAmount), 0, 0, 0);
            }
            // At least 1 pixel each way. A view 1 wide at scale 0.4 rounds to 0 and becomes 1.
            int width = Math.max(1, Math.round(root.rect.width() * scaleX));
            int height = Math.max(1, Math.round(root.rect.height() * scaleY));
            Bitmap picture = rootPictures.get(root.view);
            // A missing flag array, or an index past its end, means the root is drawn.
            boolean draw = rootViewsToDraw == null || i >= rootViewsToDraw.length || rootViewsToDraw[i];
            // A stored picture is reused only when its size still matches. A scale change forces a
            // fresh draw.
            if (draw || picture == null || picture.getWidth() != width || picture.getHeight() != height) {
                picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas rootCanvas = new Canvas(picture);
                // The view draws in its own unscaled coordinates; the canvas scale maps them into
                // the smaller picture.
                rootCanvas.scale(scaleX, scaleY);
                root.view.draw(rootCanvas);
                if (surfaceCapture) {
                    drawSurfaces(root.view, root.rect, rootCanvas);
                }
                // The map holds its keys weakly, so a root view that is collected takes its
                // picture with it.
                rootPictures.put(root.view, picture);
            }
            // The root lands at its scaled offset; a left of 100 at scale 0.5 is drawn at 50.
            canvas.drawBitmap(picture, Math.round(root.rect.left * scaleX), Math.round(root.rect.top * scaleY), null);
        }
        Paint maskPaint = SensitiveViewScanner.maskPaint.getValue();
        // Mask rects are unscaled, so the canvas is scaled for them. They are drawn after all
        // roots so no window covers a mask.
        canvas.save();
        canvas.scale(scaleX, scaleY);
        for (ViewRoot root : viewRoots) {
            // Only view groups are scanned for sensitive children.
            if (!(root.view instanceof ViewGroup)) {
                continue;
            }
            Map<SensitiveViewScanner.ViewMapKey, Rect> masks = SensitiveViewScanner.collectMaskRects(
                    (ViewGroup) root.view, blacklistedViews, whitelistedViews, blacklistedClasses);
            for (Rect mask : masks.values()) {
                canvas.drawRect(mask, maskPaint);
            }
        }
        canvas.restore();
        return frame;
    }

    /**
     * GL and video content lives in its own surface that View.draw does not reach; it is copied
     * only when the app allowed it (GL_SURFACE_CAPTURE) and PixelCopy exists (API 24).
     */
    private static boolean isSurfaceCaptureEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
        return preferences.getBoolean("GL_SURFACE_CAPTURE", false);
    }

    /**
     * Copies the pixels of every shown SurfaceView and TextureView under the view onto the root's
     * canvas, at the view's place. A surface copy that fails or takes longer than a second is left
     * out.
     */
    private void drawSurfaces(View view, Rect rootRect, Canvas rootCanvas) {
        // A hidden view hides its whole subtree, so nothing under it is copied.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            // A surface not yet created or already released cannot be copied.
            if (surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0
                    || surfaceView.getHolder().getSurface() == null || !surfaceView.getHolder().getSurface().isValid()) {
                return;
            }
            final Bitmap surfaceBitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(),
                    Bitmap.Config.ARGB_8888);
            final CountDownLatch latch = new CountDownLatch(1);
            // The result starts as a failure, so a timeout with no callback counts as one. The
            // array lets the lambda write it.
            final int[] copyResult = {PixelCopy.ERROR_UNKNOWN};
            try {
                PixelCopy.request(surfaceView, surfaceBitmap, result -> {
                    copyResult[0] = result;
                    latch.countDown();
                }, getPixelCopyHandler());
                // Blocks the capturing thread for at most one second per surface.
                if (latch.await(1, TimeUnit.SECONDS) && copyResult[0] == PixelCopy.SUCCESS) {
                    Rect surfaceRect = ViewRects.toRect(surfaceView);
                    // The screen rect minus the root's screen rect gives root-local units, which
                    // the canvas scale then shrinks. For example, a surface at 300 in a root at
                    // 100 lands at 200.
                    rootCanvas.drawBitmap(surfaceBitmap, surfaceRect.left - rootRect.left, surfaceRect.top - rootRect.top,
                            null);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                // The surface went away; the frame keeps what View.draw drew there.
            }
            return;
        }
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            // getBitmap returns a copy of the current content, and null when the texture is not
            // available.
            Bitmap content = textureView.isAvailable() ? textureView.getBitmap() : null;
            if (content != null) {
                Rect textureRect = ViewRects.toRect(textureView);
                rootCanvas.drawBitmap(content, textureRect.left - rootRect.left, textureRect.top - rootRect.top, null);
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                drawSurfaces(group.getChildAt(i), rootRect, rootCanvas);
            }
        }
    }

    /**
     * Synchronized so that two capturing threads cannot each start a copy thread.
     */
    private synchronized Handler getPixelCopyHandler() {
        if (pixelCopyHandler == null) {
            HandlerThread thread = new HandlerThread("pixelcopy");
            thread.setDaemon(true);
            thread.start();
            pixelCopyHandler = new Handler(thread.getLooper());
        }
        return pixelCopyHandler;
    }

    /**
     * A window root: its view, its rect on screen and its window's layout params.
     */
    public static class ViewRoot {

        public final View view;

        /**
         * Screen coordinates of the root at the time the list was built.
         */
        public final Rect rect;

        public final WindowManager.LayoutParams layoutParams;

        public ViewRoot(View view, Rect rect, WindowManager.LayoutParams layoutParams) {
            this.view = view;
            this.rect = rect;
            this.layoutParams = layoutParams;
        }
    }
}
