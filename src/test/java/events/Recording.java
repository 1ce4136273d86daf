package events;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.overlay.ContextHolder;
import app.overlay.FileUtil;
import app.session.SessionInstance;

import java.io.File;
import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import recording.sdk.SmartlookCore;

/**
 * Sets the SDK up as an app does (context, setup options, setup) and starts a recorded activity; reads back
 * what a session wrote: its records and its analytics event batches.
 */
public final class Recording {

    /** The recorded activity: a full-screen layout with one text field. */
    public static final class Screen extends Activity {
        public EditText field;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            FrameLayout layout = new FrameLayout(this);
            field = new EditText(this);
            // A fixed 400 × 120 px field inside the full-screen layout.
            layout.addView(field, new FrameLayout.LayoutParams(400, 120));
            setContentView(layout);
        }
    }

    private Recording() {
    }

    /** Sets the SDK up (nothing listens at the REST base URL) and starts the activity with its session. */
    public static ActivityController<Screen> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Free-space queries on the files directory report all 100 000 blocks as available.
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 100_000, 100_000);
        // The property is set before setup2 runs.
        System.setProperty("sdk.rest.baseUrl", "https://localhost:1/");
        ContextHolder.setAppContext(app);
        SmartlookCore.INSTANCE.setup2(SmartlookCore.INSTANCE.buildSetupOptions(
                "{\"ApiKey\":\"events-key\",\"Fps\":2,\"StartNewSession\":false,\"StartNewSessionAndUser\":false}").build());
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        // Robolectric's main looper runs posted work only when idled, so setup's and the
        // activity's posted work runs here, before any test reads the session.
        idle();
        return controller;
    }

    /**
     * Null when no session is open, for example after a crash or a close.
     */
    public static SessionInstance session() {
        return SmartlookCore.INSTANCE.getSessionManager().currentSession;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A quick tap on the activity's window at (x, y); the clock then moves on by 100 ms. */
    public static void tap(Activity activity, float x, float y) {
        // The down time comes from the looper's uptime clock. The up follows 50 ms later.
        long down = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, down, down, x, y);
        touch(activity, MotionEvent.ACTION_UP, down, down + 50, x, y);
        // Advancing the clock by 100 ms keeps consecutive taps from sharing a time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** One finger's event on the activity's window. */
    public static void touch(Activity activity, int action, long downTime, long eventTime, float x, float y) {
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
        idle();
    }

    /** Two fingers' event (ids 0 and 1) on the activity's window. */
    public static void touch(Activity activity, int action, long downTime, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event time is the current uptime. Afterwards the clock moves on by 20 ms.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Waits (up to 10 s of real time) until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Measures real time, not the looper's clock. The condition is checked once more after the
        // loop, so a timeout fails the assertion.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The items under the key in every record the session wrote, in record order. */
    public static JSONArray recorded(String sessionName, String key) throws Exception {
        JSONArray all = new JSONArray();
        // Records are numbered 0, 1, 2, … Reading stops at the first number without a file. A
        // record that lacks the key throws.
        for (int record = 0; ; record++) {
            String text = FileUtil.readFile(FileUtil.sessionTextFile(false, sessionName, String.valueOf(record)));
            if (text == null) {
                return all;
            }
            JSONArray items = new JSONObject(text).getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                all.put(items.get(i));
            }
        }
    }

    /** The events of every analytics batch the session wrote for upload. */
    public static JSONArray batches(String sessionName) throws Exception {
        JSONArray all = new JSONArray();
        // A missing analytics directory gives null, which is treated as no batches.
        File[] records = FileUtil.sessionAnalyticsFile(true, false, sessionName).listFiles();
        for (File record : records != null ? records : new File[0]) {
            for (File batch : record.listFiles()) {
                JSONArray events = new JSONArray(FileUtil.readFile(batch));
                for (int i = 0; i < events.length(); i++) {
                    all.put(events.get(i));
                }
            }
        }
        return all;
    }

    /** The distinct values under the key in the items. */
    public static Set<String> values(JSONArray items, String key) throws Exception {
        // A TreeSet gives sorted, distinct values. An item without the key adds "".
        Set<String> values = new TreeSet<>();
        for (int i = 0; i < items.length(); i++) {
            values.add(items.getJSONObject(i).optString(key));
        }
        return values;
    }
}
