package events;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recording.sdk.SmartlookCore;

@RunWith(RobolectricTestRunner.class)
public class CustomEventsTest {

    @Test
    public void aTrackedEventGoesIntoTheBatchAndTheRecordWithItsProperties() throws Exception {
        Recording.start();
        String session = Recording.session().sessionName;
        SmartlookCore.INSTANCE.trackEvent("Bought", new JSONObject().put("price", 3));
        // The record and the batches are read only after the recording has stopped.
        SmartlookCore.INSTANCE.stopRecording();

        JSONArray custom = Recording.recorded(session, "custom_events");
        assertEquals(1, custom.length());
        assertEquals("Bought", custom.getJSONObject(0).getString("name"));
        // The properties keep their JSON types, so the price reads back as the int 3.
        assertEquals(3, custom.getJSONObject(0).getJSONObject("props").getInt("price"));
        JSONArray events = Recording.batches(session);
        for (int i = 0; i < events.length(); i++) {
            // Only the first custom-type event in the batches is checked. Its name must match.
            if (events.getJSONObject(i).getString("type").equals("custom")) {
                assertEquals("Bought", events.getJSONObject(i).getString("name"));
                return;
            }
        }
        throw new AssertionError("no custom event in " + events);
    }
}
