package example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of the game's surface: Robolectric's SurfaceView holder has no surface and no canvas, so this
 * shadow hands the view a valid surface whose canvas draws into a bitmap. Each posted frame is counted; in
 * stepping mode the game loop waits after each frame until {@link #step()} lets it go on.
 */
@Implements(SurfaceView.class)
public class GameSurface extends ShadowSurfaceView {

    /**
     * Static because Robolectric makes a fresh shadow for each SurfaceView, so the test sets it
     * before the activity is built; until then getHolder returns null. Volatile so the game loop's
     * thread sees the test's write.
     */
    public static volatile Holder holder;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class Holder implements SurfaceHolder {
        public final Bitmap bitmap;
        public final boolean stepping;
        /**
         * Volatile so the test thread can read the count the posting thread keeps.
         */
        public volatile int frames;
        /** Sees each frame as it is posted, before the loop goes on. */
        public volatile java.util.function.Consumer<Bitmap> onPost = frame -> { };
        /**
         * One permit per posted frame; awaitFrame takes them in order.
         */
        private final Semaphore posted = new Semaphore(0);
        /**
         * One permit per frame a stepping loop may move past; step() adds one, release() adds
         * many.
         */
        private final Semaphore allowed = new Semaphore(0);
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                // Always valid, so the game finds a ready surface without any surface callbacks,
                // which this holder never calls.
                return true;
            }
        };

        public Holder(int width, int height, boolean stepping) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.stepping = stepping;
        }

        /** Waits for the next frame the game posts. */
        public boolean awaitFrame() throws InterruptedException {
            // False after ten seconds with no frame, so a stalled loop cannot hang the caller.
            return posted.tryAcquire(10, TimeUnit.SECONDS);
        }

        /** Lets a stepping game loop draw one more frame and waits for it. */
        public boolean step() throws InterruptedException {
            allowed.release();
            return awaitFrame();
        }

        /** Lets a stepping game loop run freely from now on. */
        public void release() {
            // Half of Integer.MAX_VALUE leaves headroom, so later step() or release() calls cannot
            // overflow the semaphore's permit count.
            allowed.release(Integer.MAX_VALUE / 2);
        }

        @Override
        public Canvas lockCanvas() {
            // Every lock returns the same bitmap, so pixels from the last frame stay unless the
            // game draws over them.
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The hook sees the frame before the count and the permit, so a caller woken by
            // awaitFrame finds it already handled.
            onPost.accept(bitmap);
            frames++;
            posted.release();
            if (stepping) {
                // An interrupt does not end this wait; only step() or release() lets the loop draw
                // again.
                allowed.acquireUninterruptibly();
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
