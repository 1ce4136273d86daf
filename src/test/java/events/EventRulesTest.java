package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.activity.events.window.WindowHandler;
import app.activity.tracking.ActivityMonitor;
import app.activity.tracking.GestureListener;
import app.activity.tracking.MultitouchListener;
import app.di.ServiceLocator;
import app.overlay.ContextHolder;
import app.session.SessionInstance;
import app.session.SessionTracker;
import app.tracking.EventConfig;

import com.smartlook.sdk.smartlook.R;
import com.smartlook.sdk.smartlook.SmartlookNamedController;
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType;

import java.util.ArrayList;
import java.util.List;

import keyboard.event.FloatPoint;
import keyboard.event.GestureEvent;
import keyboard.event.MultiTouchEvent;
import keyboard.event.ViewClassRecord;
import keyboard.event.ViewEvent;
import keyboard.event.ViewFrame;
import lib.sdk.core.internal.session.tracking.touch.EventListeners;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import recording.sdk.SmartlookCore;

@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    private SessionTracker sessions;

    @Before
    public void openSession() {
        Application app = RuntimeEnvironment.getApplication();
        // Free-space queries on the files directory report all 100 000 blocks as available.
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 100_000, 100_000);
        ContextHolder.setAppContext(app);
        sessions = ServiceLocator.getSessionHandler();
        // Each test gets a fresh session opened directly, without setup2, so its lists start
        // empty.
        sessions.currentSession = new SessionInstance(false);
    }

    /**
     * A tap is a down and an up at y = 100, both with the same down time and 50 ms apart.
     */
    private static void tap(WindowHandler.TouchDetector detector, float x, long time) {
        detector.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 100, 0));
        detector.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 100, 0));
    }

    @Test
    public void aRageClickIsThreeTapsWithinASecondCloseTogetherAndTheCountStartsOver() {
        List<ViewClassRecord> rageClicks = new ArrayList<>();
        // The detector is fed directly. Touch actions are ignored and only rage clicks are
        // collected.
        WindowHandler.TouchDetector detector = new WindowHandler.TouchDetector(
                Robolectric.buildActivity(Recording.Screen.class).setup().get().getWindow().getDecorView(),
                (action, touch) -> { }, new EventListeners.GestureEventListener() {
                    @Override
                    public void onGesture(GestureEvent gesture) {
                    }

                    @Override
                    public void onRageClick(ViewClassRecord rageClick) {
                        rageClicks.add(rageClick);
                    }
                });
        long t = 1_000_000;
        for (int i = 0; i < 6; i++) {
            tap(detector, 100 + 10 * i, t + 100 * i); // six quick taps: two rage clicks
        }
        // The taps below come at 0, 600 and 1200 ms after the previous burst.
        tap(detector, 100, t + 2000);
        tap(detector, 100, t + 2600);
        tap(detector, 100, t + 3200); // one second apart is too slow
        tap(detector, 100, t + 5000);
        tap(detector, 400, t + 5100);
        tap(detector, 700, t + 5200); // too far apart (the radius is 48 dp)
        // Both rage clicks come from the first burst. Taps 1–3 (x 100–120, 0–200 ms) make one; the
        // count then restarts, and taps 4–6 make the second.
        assertEquals(2, rageClicks.size());
    }

    @Test
    public void theTrackingModesGateEachKindOfEvent() {
        ActivityMonitor monitor = ServiceLocator.getActivityMonitor();
        SessionInstance session = sessions.currentSession;
        GestureEvent gesture = new GestureEvent("PAN", new FloatPoint(1, 1), new ViewFrame(0, 0, 1, 1), 1, 0, new FloatPoint(0, 0), 1, 0, 0);
        // While rage clicks and navigation are ignored, the gesture is still kept, but the rage
        // click and the view are dropped.
        SmartlookCore.INSTANCE.setEventTrackingModes(
                List.of(EventTrackingMode.IGNORE_RAGE_CLICKS, EventTrackingMode.IGNORE_NAVIGATION_INTERACTION));
        new GestureListener(monitor).onRageClick(new ViewClassRecord("r1", 5, "Screen"));
        new GestureListener(monitor).onGesture(gesture);
        sessions.trackView("Screen", ViewType.ACTIVITY, ViewState.START, false);
        assertEquals(0, session.rageClicks.size());
        assertEquals(1, session.gestures.size());
        assertEquals(0, session.activeViews.size());

        // While user interaction is ignored, gestures and multitouches are dropped. Rage clicks
        // and views tracked by the SDK itself are kept.
        SmartlookCore.INSTANCE.setEventTrackingModes(List.of(EventTrackingMode.IGNORE_USER_INTERACTION));
        new GestureListener(monitor).onGesture(gesture);
        new MultitouchListener(monitor).onMultitouch("down", new MultiTouchEvent(new ArrayList<>()));
        new GestureListener(monitor).onRageClick(new ViewClassRecord("r2", 6, "Screen"));
        sessions.trackView("Screen", ViewType.ACTIVITY, ViewState.START, false);
        sessions.trackView("Basket", ViewType.FRAGMENT, ViewState.START, true); // by the app: only with full tracking
        // Still 1, from before the mode change.
        assertEquals(1, session.gestures.size());
        assertEquals(0, session.multitouches.size());
        assertEquals(1, session.rageClicks.size());
        // Only "Screen". The app-tracked "Basket" is dropped.
        assertEquals(1, session.activeViews.size());
        // The kept rage click is also queued as a pending analytics event. The first one was
        // dropped, so the count is 1.
        assertEquals(1, ServiceLocator.getEventConfig().getPendingEvents().stream()
                .filter(e -> e.type.equals("rage_click")).count());
    }

    /**
     * Named by its controller's custom name.
     */
    public static final class Basket extends Fragment implements SmartlookNamedController {
        @Override
        public String getCustomName() {
            return "Basket";
        }
    }

    /**
     * No controller and no tag, so it is named by its class.
     */
    public static final class Checkout extends Fragment {
    }

    @Test
    public void aFragmentIsNamedByItsControllerElseByTheTagOnItsViewElseByItsClass() {
        ActivityMonitor.FragmentCallbacks callbacks = new ActivityMonitor.FragmentCallbacks(ServiceLocator.getActivityMonitor());
        Fragment tagged = new Checkout();
        View view = new FrameLayout(RuntimeEnvironment.getApplication());
        view.setTag(R.id.smartlook_custom_controller_name, "Pay");
        // getView() returns this field, and no fragment manager runs to create the view.
        ReflectionHelpers.setField(tagged, "mView", view); // the view it was shown with
        // The callbacks do not read the fragment manager here, so null is passed.
        callbacks.onFragmentResumed(null, new Basket());
        callbacks.onFragmentResumed(null, tagged);
        callbacks.onFragmentResumed(null, new Checkout());
        // A stop is its own view event. activeViews keeps arrival order, start before stop.
        callbacks.onFragmentStopped(null, new Checkout());
        StringBuilder views = new StringBuilder();
        for (ViewEvent event : sessions.currentSession.activeViews) {
            views.append(event.name).append(' ').append(event.type.getCode()).append(' ').append(event.state.getCode()).append(", ");
        }
        assertEquals("Basket fragment start, Pay fragment start, Checkout fragment start, Checkout fragment stop, ",
                views.toString());
    }

    @Test
    public void closingTheSessionEndsEachTimedEventWithTheReason() throws Exception {
        EventConfig events = ServiceLocator.getEventConfig();
        // Two timed events, started a second ago, each with a property.
        for (String name : new String[]{"Level", "Bonus"}) {
            EventConfig.TimedEvent timed = new EventConfig.TimedEvent();
            timed.eventId = name + "-id";
            timed.name = name;
            timed.startTime = System.currentTimeMillis() - 1000;
            timed.properties = new JSONObject().put("stage", 2);
            events.timedEvents.put(timed.eventId, timed);
        }
        String session = sessions.getSessionName();
        // Closing empties the timed events. Each one is written as a custom event whose value is
        // the reason and whose props are kept.
        sessions.closeSession("recording stopped");

        assertTrue(events.timedEvents.isEmpty());
        JSONArray batch = Recording.batches(session);
        int ended = 0;
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.getJSONObject(i);
            if (event.getString("type").equals("custom")) {
                assertEquals("recording stopped", event.getString("value"));
                // The start time was set 1000 ms earlier, so the duration is at least that.
                assertTrue(event.getLong("duration") >= 1000);
                assertEquals(2, event.getJSONObject("props").getInt("stage"));
                ended++;
            }
        }
        assertEquals(2, ended);
    }
}
