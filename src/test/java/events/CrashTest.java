package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void anUncaughtExceptionIsRecordedClosesTheSessionAndReachesThePreviousHandler() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // This handler is installed before recording starts, so it is the one already in place.
        // The crash is expected to reach it exactly once.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        Recording.start();
        String session = Recording.session().sessionName;
        RuntimeException crash = new IllegalStateException("scarab overflow");
        // The crash happens on its own thread so the test thread survives. The join waits until
        // the handlers have run.
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        thread.join();

        assertEquals(List.of(crash), passedOn);
        // The crash closed the session, so no session is open any more.
        assertNull(Recording.session());
        assertEquals(1, Recording.recorded(session, "views").length());
        JSONArray events = Recording.batches(session);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // A crash is an error event with an empty name. Its pageUrl is the activity's simple
            // class name.
            if (event.getString("type").equals("error") && event.getString("name").isEmpty()) {
                assertEquals("Screen", event.getString("pageUrl"));
                assertTrue(event.getString("value").contains("scarab overflow"));
                return;
            }
        }
        throw new AssertionError("no crash event in " + events);
    }
}
