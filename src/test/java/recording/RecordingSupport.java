package recording;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.di.ServiceLocator;
import app.overlay.ContextHolder;
import app.session.SessionInstance;

import com.smartlook.sdk.smartlook.R;
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingMode;
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingModeOption;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import recording.sdk.SmartlookCore;

/**
 * One recording per test JVM, made as an app makes it: the SDK is set up, an activity with an EditText (and a
 * dialog) is shown, a screen change follows, then every rendering mode is recorded in a session of its own. The
 * files stay on disk for the tests to read.
 */
final class RecordingSupport {

    /** One record: the session folder and its order. */
    static final class Rec {
        final String sessionKey;
        final int order;

        Rec(String sessionKey, int order) {
            this.sessionKey = sessionKey;
            this.order = order;
        }

        File frames() {
            return new File(root, "sessions/" + sessionKey + "/video_images/" + order);
        }

        File json() {
            return new File(root, "sessions/" + sessionKey + "/session/" + order + "/session.txt");
        }
    }

    static File root;
    static File oldSession;
    static FirstScreen activity;
    static SessionInstance firstSession;
    /** The screen the capture recorded while the first activity was shown. */
    static String recordedScreen;
    static Rect editText;
    static Rect redView;
    static Rect surface;
    static Rect blacklisted;
    static Rect whitelisted;
    static int screenWidth;
    static int screenHeight;
    /** First record (ended by the screen change) and the record of every mode (ended by the session close). */
    static Rec screenChangeRecord;
    static final Map<String, Rec> records = new LinkedHashMap<>();

    /**
     * Set before any work, so a recording that throws part-way is not tried again by the next
     * test.
     */
    private static boolean recorded;

    private RecordingSupport() {
    }

    /**
     * Records everything on the first call; later calls return at once, so every test in the JVM
     * reads the same files.
     */
    static synchronized void record() throws Exception {
        if (recorded) {
            return;
        }
        recorded = true;
        Application app = RuntimeEnvironment.getApplication();
        root = app.getFilesDir();
        // An older session fills the SDK folder past 20 % of the free space, so the storage guard frees it
        oldSession = new File(root, "sessions/old_session/session/0");
        oldSession.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(new File(oldSession, "session.txt"), "rw")) {
            // A sparse 30 MB file, above the 20 MB limit set below.
            file.setLength(30_000_000L);
        }
        // From sessions/old_session/session/0 up to sessions/old_session, the whole folder the
        // test expects to be gone.
        oldSession = oldSession.getParentFile().getParentFile();
        // Modified one second after the epoch, older than any session this run makes.
        oldSession.setLastModified(1_000L);
        // ShadowStatFs counts 4 KB blocks: 25,000 available blocks are about 100 MB.
        ShadowStatFs.registerStats(root, 100_000, 25_000, 25_000); // 100 MB free, so the limit is 20 MB
        // Set before setup2, as PublicCallsSupport.app does with the stub's URL.
        System.setProperty("sdk.rest.baseUrl", "https://127.0.0.1:1/");

        // Robolectric's encoder copies each input buffer to the output; its buffers must hold a whole frame
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        ContextHolder.setAppContext(app);
        SmartlookCore sdk = SmartlookCore.INSTANCE;
        // Fps 4 gives a frame interval of 250 ms, the length the tests give the last frame of a
        // record.
        sdk.setup2(sdk.buildSetupOptions("{\"ApiKey\":\"recording-test\",\"Fps\":4,\"StartNewSession\":false,"
                + "\"StartNewSessionAndUser\":false,\"UseAdaptiveFramerate\":false}").build());
        sdk.setRenderingMode(RenderingMode.NATIVE, null);

        // setup() runs create, start, resume and visible, so the activity is shown when the SDK
        // looks at it.
        ActivityController<FirstScreen> first = Robolectric.buildActivity(FirstScreen.class).setup();
        activity = first.get();
        firstSession = sdk.getSessionManager().currentSession;
        editText = screenRect(activity.editText);
        redView = screenRect(activity.redView);
        surface = screenRect(activity.surfaceView);
        blacklisted = screenRect(activity.blacklisted);
        whitelisted = screenRect(activity.whitelisted);
        screenWidth = activity.getWindow().getDecorView().getWidth();
        screenHeight = activity.getWindow().getDecorView().getHeight();
        // The first session's first record has order 0.
        screenChangeRecord = new Rec(firstSession.sessionName, 0);
        awaitFrames(screenChangeRecord, 2);
        // Read while FirstScreen is still the screen being recorded.
        recordedScreen = ServiceLocator.getVideoCaptureHandler().currentScreenName.get();
        // Raised only once the first frames exist; 500,000 blocks of 4 KB are about 2 GB.
        ShadowStatFs.registerStats(root, 1_000_000, 500_000, 500_000); // 2 GB free from now on
        // Dismissed before the screen change, so no dialog window stays over the next screen.
        activity.dialog.dismiss();

        // A screen change ends the first record
        first.pause();
        // Pause, create the next activity, then stop: the order Android uses when one activity
        // replaces another.
        ActivityController<NextScreen> next = Robolectric.buildActivity(NextScreen.class).setup();
        first.stop();
        // The video of record 0 shows that the first record has ended.
        awaitFile(new File(screenChangeRecord.frames(), "session_record.mp4"));
        // Each mode is recorded in a session of its own, which ends when the app has been in the background a while
        Object[][] modes = {{"native", RenderingMode.NATIVE, null}, {"wireframe", RenderingMode.WIREFRAME, null},
                {"blueprint", RenderingMode.WIREFRAME, RenderingModeOption.BLUEPRINT},
                {"icon_blueprint", RenderingMode.WIREFRAME, RenderingModeOption.ICON_BLUEPRINT},
                {"no_rendering", RenderingMode.NO_RENDERING, null}};
        for (Object[] mode : modes) {
            // The running session ends first; the mode is then set while in the background, so the
            // session started on return records in it.
            closeApp(next);
            sdk.setRenderingMode((RenderingMode) mode[1], (RenderingModeOption) mode[2]);
            next.restart().resume().visible();
            // Read after the return, when this mode's session is current.
            Rec record = new Rec(sdk.getSessionManager().currentSession.sessionName, 0);
            awaitFrames(record, 2);
            records.put((String) mode[0], record);
        }
        closeApp(next);
        // Every record's last file is waited on before any test reads it.
        for (Rec record : records.values()) {
            awaitFile(new File(record.frames(), "config_duration.txt"));
        }
    }

    /** Sends the app to the background until the SDK has closed its session and written its last record. */
    static void closeApp(ActivityController<?> controller) throws InterruptedException {
        SessionInstance session = ServiceLocator.getSessionHandler().currentSession;
        // Read before pausing, since the record being closed has the counter's current value and
        // the session may change after the pause.
        int order = session.recordCounter;
        controller.pause().stop();
        awaitFile(new File(new Rec(session.sessionName, order).frames(), "config_raw.txt"));
    }

    /**
     * Frames are 0.jpg, 1.jpg, ...; count frames exist once (count - 1).jpg does, e.g. 2 frames
     * means 1.jpg.
     */
    static void awaitFrames(Rec record, int count) throws InterruptedException {
        awaitFile(new File(record.frames(), (count - 1) + ".jpg"));
    }

    /**
     * Waits at most 300 × 50 ms = 15 s and returns without error if the file never appears, so the
     * test that reads it fails instead. A file can exist while it is still being written, so 200
     * ms more pass after it appears.
     */
    static void awaitFile(File file) throws InterruptedException {
        for (int i = 0; i < 300 && !file.exists(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    /**
     * In screen pixels, the frame of reference pixelAt scales from.
     */
    static Rect screenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** The pixel of the frame at the centre of a rect given in screen pixels. */
    static int pixelAt(Bitmap frame, Rect rect) {
        // Scales screen pixels to frame pixels: a centre x of 240 on a 480-wide screen is x 120 in
        // a 240-wide frame.
        return frame.getPixel(Math.round(rect.exactCenterX() * frame.getWidth() / screenWidth),
                Math.round(rect.exactCenterY() * frame.getHeight() / screenHeight));
    }

    static Bitmap frame(Rec record, int index) {
        return BitmapFactory.decodeFile(new File(record.frames(), index + ".jpg").getPath());
    }

    /**
     * Each channel may differ by up to 23, room for JPEG error: 0xFFE81010 is near RED.
     */
    static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 24 && Math.abs(Color.green(color) - Color.green(expected)) < 24
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
    }

    /**
     * The app's screen: an EditText, a red view, a surface, a text tagged to be masked and an EditText tagged never
     * to be, with a dialog over them at first.
     */
    public static class FirstScreen extends Activity {
        EditText editText;
        View redView;
        SurfaceView surfaceView;
        TextView blacklisted;
        EditText whitelisted;
        Dialog dialog;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            editText = new EditText(this);
            editText.setText("card 4111 1111");
            // -1 is MATCH_PARENT; heights are in pixels.
            layout.addView(editText, new LinearLayout.LayoutParams(-1, 80));
            redView = new View(this);
            redView.setBackgroundColor(Color.RED);
            layout.addView(redView, new LinearLayout.LayoutParams(-1, 80));
            surfaceView = new SurfaceView(this);
            layout.addView(surfaceView, new LinearLayout.LayoutParams(200, 150));
            blacklisted = new TextView(this);
            blacklisted.setBackgroundColor(Color.WHITE);
            blacklisted.setTag(R.id.smartlook_blacklisted_view, true);
            layout.addView(blacklisted, new LinearLayout.LayoutParams(-1, 40));
            whitelisted = new EditText(this);
            whitelisted.setTag(R.id.smartlook_whitelisted_view, true);
            layout.addView(whitelisted, new LinearLayout.LayoutParams(-1, 40));
            setContentView(layout);
            // NextScreen gets the same layout but no dialog, so its dialog stays null.
            if (!(this instanceof NextScreen)) {
                dialog = new Dialog(this);
                dialog.setContentView(new TextView(this));
                // Shown once the activity's window is attached, before its windows are looked up
                getWindow().getDecorView().post(dialog::show);
            }
        }
    }

    /**
     * A different activity class with the same views, so switching to it is a screen change.
     */
    public static class NextScreen extends FirstScreen {
    }
}
