package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.activity.tracking.AppClosedRunnable;
import app.di.ServiceLocator;
import app.session.SessionTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import recording.sdk.SmartlookCore;

@RunWith(RobolectricTestRunner.class)
public class SessionCloseTest {

    @Test
    public void theLastActivityStoppingClosesTheSessionWithItsRecordAndEventsAndAnotherCloseFindsNothingOpen()
            throws Exception {
        ActivityController<Recording.Screen> controller = Recording.start();
        String session = Recording.session().sessionName;
        SmartlookCore.INSTANCE.trackEvent("Left", new JSONObject());
        // The tap's down and up become the session's two multitouches.
        Recording.tap(controller.get(), 100, 100);
        controller.pause().stop(); // the last activity stops: a moment later the app counts as closed
        SessionTracker sessions = SmartlookCore.INSTANCE.getSessionManager();
        // Waits until the session is both among the closed sessions and marked as closing.
        Recording.await(() -> sessions.closedSessions.containsKey(session) && sessions.getSession(session).isClosing);

        assertNull(sessions.currentSession);
        assertEquals(2, Recording.recorded(session, "multitouches").length());
        assertEquals(1, Recording.recorded(session, "custom_events").length());
        // The custom event appears exactly once by name across all batches.
        assertEquals(1, Recording.values(Recording.batches(session), "name").stream().filter("Left"::equals).count());
        // The app closing once more, as after stopRecording closed the session, finds nothing open
        SmartlookCore.INSTANCE.stopRecording();
        // Running the close again with no session open must leave the record unchanged, still two
        // multitouches.
        new AppClosedRunnable(ServiceLocator.getActivityMonitor()).run();
        assertEquals(2, Recording.recorded(session, "multitouches").length());
    }
}
