package recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.activity.tracking.VideoCaptureHandler;
import app.di.ServiceLocator;
import app.overlay.ContextHolder;
import app.overlay.FileUtil;
import app.overlay.SdkPreferences;
import app.overlay.clip.ViewDrawables;
import app.overlay.render.NativeScreenshotHandler;
import app.overlay.render.WireframeRenderer;
import app.session.SessionInstance;
import app.view.visibility.RenderingListItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import recording.sdk.BuildConfig;
import rendering.frames.FrameMetricsStore;

/**
 * The rules a recording rests on: batch expiry, the choice of rendering, wireframe drawing, adaptive frame rate, the
 * storage guard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingRulesTest {

    private SharedPreferences preferences;
    private SessionInstance session;

    @Before
    public void setUp() {
        // Every test gets a fresh session as the current one and a 320×470 screen, the size the
        // frame and wireframe checks draw at.
        ContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("SMART_LOOK_SDK", 0);
        session = new SessionInstance(false);
        ServiceLocator.getActivityMonitor().screenSize = new Point(320, 470);
        ServiceLocator.getSessionHandler().currentSession = session;
    }

    /**
     * Stores maxRecordDuration (null removes the settings), backdates a batch by age ms and
     * reports whether checkBatchExpired began a new batch within about a second.
     */
    private boolean expiresAfter(long age, Integer maxRecordDuration) throws InterruptedException {
        preferences.edit().putString("SDK_OPTIONS", maxRecordDuration == null ? null : "{\"storeGroup\":\"g\","
                + "\"mobileFramerate\":2,\"mobileBitrate\":1,\"mobileTargetHeight\":720,\"mobileData\":true,"
                + "\"maxRecordDuration\":" + maxRecordDuration + "}").commit();
        VideoCaptureHandler handler = new VideoCaptureHandler();
        long start = System.currentTimeMillis() - age;
        handler.batchStartTime.set(start);
        VideoCaptureHandler.checkBatchExpired(handler);
        // The check may finish on another thread, so this polls up to 40 × 25 ms = 1 s for the
        // start to change.
        for (int i = 0; i < 40 && handler.batchStartTime.get() == start; i++) {
            Thread.sleep(25);
        }
        // A changed start time means a new batch was begun.
        return handler.batchStartTime.get() != start;
    }

    @Test
    public void aBatchExpiresAfterTheServersRecordDurationWithinBoundsElseAfterTheDefault() throws Exception {
        // A batch 15 s old expires under a 10 s limit but not under a 20 s one.
        assertTrue(expiresAfter(15_000L, 10_000));
        assertFalse(expiresAfter(15_000L, 20_000));
        assertFalse(expiresAfter(15_000L, 5_000)); // below the minimum: the default of 2 minutes holds
        assertFalse(expiresAfter(15_000L, 700_000)); // above the maximum: the same
        // Past the default, the batch expires even though the server's value is out of range.
        assertTrue(expiresAfter(BuildConfig.defaultRecordDuration + 1_000L, 700_000));
        // With no settings at all, the default applies.
        assertTrue(expiresAfter(BuildConfig.defaultRecordDuration + 1_000L, null));
    }

    @Test
    public void theLocalModeWinsOverTheServersTheSensitiveFlagForcesNoRenderingAndAnUnknownModeFails() throws Exception {
        // Nothing stored gives native.
        assertEquals("native", SdkPreferences.getInternalRenderingMode());
        preferences.edit().putString("SERVER_INTERNAL_RENDERING_MODE", "wireframe").commit();
        assertEquals("wireframe", SdkPreferences.getInternalRenderingMode());
        // The local key wins over the server's.
        preferences.edit().putString("INTERNAL_RENDERING_MODE", "native").commit();
        assertEquals("native", SdkPreferences.getInternalRenderingMode());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getWindow().getDecorView().setBackgroundColor(Color.RED);
        // The red decor view would show in a native frame. With sensitive true, the frame must be
        // filled with screenshotColor instead.
        List<NativeScreenshotHandler.ViewRoot> roots = ServiceLocator.getNativeScreenshotHandler().getViewRoots(0);
        preferences.edit().putString("SDK_RECORDING_SETTINGS", "{\"ok\":true,\"writerHost\":\"h\",\"sensitive\":true}")
                .commit();
        VideoCaptureHandler.captureFrameAndStoreIt(new VideoCaptureHandler(), roots, null);
        File frame = FileUtil.videoImagesFile(false, false, session.sessionName, "0", "0.jpg");
        // near, not equals, because JPEG compression shifts colours slightly.
        int pixel = BitmapFactory.decodeFile(frame.getPath()).getPixel(10, 10);
        assertTrue(RecordingSupport.near(pixel, BuildConfig.screenshotColor));

        // Without the settings the sensitive flag no longer decides, so the unknown mode "sketch"
        // must make capture throw.
        preferences.edit().putString("INTERNAL_RENDERING_MODE", "sketch").remove("SDK_RECORDING_SETTINGS").commit();
        assertThrows(Exception.class, () -> VideoCaptureHandler.captureFrameAndStoreIt(new VideoCaptureHandler(), roots, null));
    }

    private static TextView text(Activity activity, String text, int gravity) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setGravity(gravity);
        view.setTextColor(Color.BLACK);
        return view;
    }

    @Test
    public void wireframeTextBarsStandWhereTheTextIsShownAndTheAppsDrawablesStayAsTheyWere() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.WHITE);
        // Centred, wrapped text in a 120×200 box: the bars must follow the lines, not fill the
        // box.
        TextView centred = text(activity, "wrapped words over several lines of text", Gravity.CENTER);
        layout.addView(centred, new FrameLayout.LayoutParams(120, 200));
        // A text scrolled out of its parent's visible part
        FrameLayout scrolled = new FrameLayout(activity);
        scrolled.addView(text(activity, "hidden", Gravity.TOP), new FrameLayout.LayoutParams(200, 200));
        FrameLayout.LayoutParams scrolledParams = new FrameLayout.LayoutParams(200, 100);
        // The box sits at y 300 and is scrolled by 100, so the top 100 px of its 200 px child,
        // where "hidden" is, are out of view.
        scrolledParams.topMargin = 300;
        layout.addView(scrolled, scrolledParams);
        View faded = new View(activity);
        ColorDrawable background = new ColorDrawable(Color.BLUE);
        faded.setBackground(background);
        // Half transparent with its own drawable: rendering must leave the drawable's alpha and
        // bounds as they were.
        faded.setAlpha(0.5f);
        FrameLayout.LayoutParams fadedParams = new FrameLayout.LayoutParams(100, 50);
        fadedParams.leftMargin = 150;
        layout.addView(faded, fadedParams);
        activity.setContentView(layout);
        scrolled.scrollTo(0, 100);
        View decor = activity.getWindow().getDecorView();
        // Measured, laid out and drawn at the screen size, so positions and line counts are final
        // before rendering.
        decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 320, 470);
        decor.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));

        WireframeRenderer renderer = new WireframeRenderer();
        List<RenderingListItem> items = new ArrayList<>();
        ViewDrawables.fillRenderingList(layout, items, null, true, renderer.getConditions());
        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        renderer.drawRootRenderables(frame, new Canvas(frame), 0, items);

        Rect text = RecordingSupport.screenRect(centred);
        assertTrue(centred.getLineCount() > 1);
        // The text's centre lies inside a bar and is black. Near the box's top, above the centred
        // lines, it stays white.
        assertEquals(Color.BLACK, frame.getPixel(text.centerX(), text.centerY()));
        assertEquals(Color.WHITE, frame.getPixel(text.centerX(), text.top + 2));
        Rect shown = RecordingSupport.screenRect(scrolled);
        // From 100 px above the visible part down to its bottom, no bar appears for the
        // scrolled-out text, neither in place nor shifted.
        for (int y = shown.top - 100; y < shown.bottom; y += 4) {
            assertEquals(Color.WHITE, frame.getPixel(shown.left + 4, y));
        }
        // Alpha 255 and the view's own 100×50 bounds: the 0.5 view alpha and the drawing offset
        // did not stay on the app's drawable.
        assertEquals(255, background.getAlpha());
        assertEquals(new Rect(0, 0, 100, 50), background.getBounds());
    }

    @Test
    public void adaptiveFrameRateDrawsWindowsThatDrewLatelyOrWereNeverTimed() {
        preferences.edit().putBoolean("ADAPTIVE_FRAMERATE_ENABLED", false).commit();
        assertFalse(VideoCaptureHandler.isAdaptiveFrameRateEnabled(null));
        preferences.edit().putBoolean("ADAPTIVE_FRAMERATE_ENABLED", true).commit();
        assertTrue(VideoCaptureHandler.isAdaptiveFrameRateEnabled(null));
        Window recent = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        Window idle = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        Window untimed = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        // Drew 1 s ago, so drawn; drew 4 s ago, so skipped; never timed, so drawn.
        FrameMetricsStore.windowTimestamps.put(recent, System.currentTimeMillis() - 1_000L);
        FrameMetricsStore.windowTimestamps.put(idle, System.currentTimeMillis() - 4_000L);
        assertArrayEquals(new boolean[]{true, false, true},
                VideoCaptureHandler.getRootViewsToDraw(null, Arrays.asList(recent, idle, untimed)));
    }

    private File sessionFolder(String name, long lastModified, long size) throws Exception {
        File folder = new File(FileUtil.sessionsRootPath, name);
        folder.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(new File(folder, "session.txt"), "rw")) {
            // Sets the file to the given size without writing its content.
            file.setLength(size);
        }
        // Set last, because creating the file changes the folder's time.
        folder.setLastModified(lastModified);
        return folder;
    }

    private boolean guard(int freeMegabytes) {
        // At StatFs's 4 KiB block size, 256 blocks make 1 MB of free space.
        ShadowStatFs.registerStats(new File(FileUtil.sessionsRootPath).getParentFile(), 1_000_000, freeMegabytes * 256,
                freeMegabytes * 256);
        // The stored folder size is dropped, so no size from an earlier call is used.
        preferences.edit().remove("FOLDER_SIZE").commit();
        return FileUtil.tryToFreeSpaceForWrite();
    }

    @Test
    public void theStorageGuardFreesTheOldestOtherSessionWhenTheFolderOrTheDiskPassesItsLimit() throws Exception {
        // Modified at 2,000 (older), 3,000 (newer) and 4,000 (current), so the current session is
        // the newest of these three.
        File current = sessionFolder(session.sessionName, 4_000L, 1_000L);
        File older = sessionFolder("older", 2_000L, 1_000L);
        File newer = sessionFolder("newer", 3_000L, 1_000L);
        // 2,000 MB free and 3 KB of sessions: nothing is freed and the call reports true.
        assertTrue(guard(2_000));
        assertTrue(older.exists());
        // Under 50 MB free the oldest session goes
        assertTrue(guard(40));
        assertFalse(older.exists());
        assertTrue(newer.exists());
        // A folder over 20 % of the free space (here 60 MB of 300 MB) does the same
        sessionFolder("big", 5_000L, 70_000_000L);
        assertTrue(guard(300));
        assertFalse(newer.exists());
        // The current session is never freed: while it is the oldest, nothing is
        assertFalse(guard(300));
        assertTrue(current.exists());
    }
}
