package events;

import static org.junit.Assert.assertTrue;

import app.analytics.event.AnrEvent;
import app.di.ServiceLocator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recording.sdk.SmartlookCore;

@RunWith(RobolectricTestRunner.class)
public class AnrTest {

    /**
     * Counts only the ANR events still pending in the event config, so other pending events do not
     * affect it.
     */
    private static long anrs() {
        return ServiceLocator.getEventConfig().getPendingEvents().stream().filter(e -> e instanceof AnrEvent).count();
    }

    @Test
    public void aStalledMainThreadIsRecordedAsAnAnrWithItsStack() throws Exception {
        Recording.start(); // its main looper ran, so the watchdog's check passed
        String session = Recording.session().sessionName;
        long before = anrs();
        // The test thread is the main thread: it stalls while it waits, without running the main looper
        long end = System.nanoTime() + 20_000_000_000L;
        // Polls for up to 20 s of real time. The loop ends as soon as a new ANR is pending; if
        // none comes, the batch search below fails.
        while (anrs() == before && System.nanoTime() < end) {
            Thread.sleep(100);
        }
        // Runs the main looper's queued work before the recording is stopped and the batches are
        // read.
        Recording.idle();
        SmartlookCore.INSTANCE.stopRecording();

        JSONArray events = Recording.batches(session);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // The ANR's value holds the stalled thread's stack, which names this test method.
            if (event.getString("name").equals("ApplicationNotResponding")
                    && event.getString("value").contains("aStalledMainThreadIsRecordedAsAnAnrWithItsStack")) {
                return;
            }
        }
        throw new AssertionError("no ANR of the stalled test in " + events);
    }
}
