package events;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recording.sdk.SmartlookCore;

@RunWith(RobolectricTestRunner.class)
public class TouchesTest {

    @Test
    public void touchesOnTheWindowBecomeMultitouchesGesturesAndARageClick() throws Exception {
        Recording.Screen screen = Recording.start().get();
        String session = Recording.session().sessionName;
        for (int i = 0; i < 3; i++) {
            Recording.tap(screen, 100, 100); // the second tap makes a double tap, the third a rage click
        }
        long t = SystemClock.uptimeMillis();
        Recording.touch(screen, ACTION_DOWN, t, t, 300, 300);
        // Idling the main looper for 800 ms holds the finger down long enough for a long press;
        // the up event then carries the later uptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Recording.touch(screen, ACTION_UP, t, SystemClock.uptimeMillis(), 300, 300);
        t = SystemClock.uptimeMillis();
        // A level drag of 600 px over 200 ms makes the pan.
        Recording.touch(screen, ACTION_DOWN, t, t, 100, 900);
        Recording.touch(screen, ACTION_MOVE, t, t + 100, 400, 900);
        Recording.touch(screen, ACTION_UP, t, t + 200, 700, 900);
        t = SystemClock.uptimeMillis();
        Recording.touch(screen, ACTION_DOWN, t, t, 400, 600);
        // Pointer index 1 in the action's index bits marks the second finger going down and up.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        // The two fingers start 200 px apart on one level, and the moves end them about 894 px
        // apart at roughly 27 degrees: a pinch and a rotation.
        Recording.touch(screen, ACTION_POINTER_DOWN | second, t, 400, 600, 600, 600);
        Recording.touch(screen, ACTION_MOVE, t, 300, 600, 700, 700);
        Recording.touch(screen, ACTION_MOVE, t, 100, 500, 900, 900); // spread and turned
        Recording.touch(screen, ACTION_POINTER_UP | second, t, 100, 500, 900, 900);
        Recording.touch(screen, ACTION_UP, t, SystemClock.uptimeMillis(), 100, 500);
        // Stopping ends the session, so the recorded lists below are complete.
        SmartlookCore.INSTANCE.stopRecording();

        assertTrue(Recording.recorded(session, "multitouches").length() >= 16);
        // Exactly these types in this order, with a single DOUBLE_TAP for the three taps.
        assertEquals("[DOUBLE_TAP, LONG_PRESS, PAN, PINCH, ROTATION]",
                Recording.values(Recording.recorded(session, "gestures"), "type").toString());
        JSONArray rageClicks = Recording.recorded(session, "rage_clicks");
        assertEquals(1, rageClicks.length());
        // The rage click carries the activity it happened on, here the test's screen class.
        assertEquals(Recording.Screen.class.getName(), rageClicks.getJSONObject(0).getString("activity_name"));
        // Besides its own list, the rage click also reaches the event batches.
        assertTrue(Recording.values(Recording.batches(session), "type").contains("rage_click"));
    }
}
