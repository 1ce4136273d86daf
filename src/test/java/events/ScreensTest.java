package events;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recording.sdk.SmartlookCore;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void anActivityIsRecordedAsItStartsAndStops() throws Exception {
        // Pausing and then stopping the activity records its start and its stop.
        Recording.start().pause().stop();
        String session = Recording.session().sessionName;
        SmartlookCore.INSTANCE.stopRecording();

        // A TreeSet sorts and removes duplicates, so the check ignores order and repeats.
        Set<String> views = new TreeSet<>();
        JSONArray recorded = Recording.recorded(session, "views");
        for (int i = 0; i < recorded.length(); i++) {
            JSONObject view = recorded.getJSONObject(i);
            views.add(view.getString("name") + " " + view.getString("type") + " " + view.getString("state"));
        }
        assertEquals("[Screen activity start, Screen activity stop]", views.toString());
        Set<String> screens = new TreeSet<>();
        JSONArray events = Recording.batches(session);
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Matches both "url" and "url_exit" events, keyed by the page they name.
            if (event.getString("type").startsWith("url")) {
                screens.add(event.getString("pageUrl") + " " + event.getString("type"));
            }
        }
        assertEquals("[Screen url, Screen url_exit]", screens.toString());
    }
}
