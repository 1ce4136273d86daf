package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.session.SessionInstance;
import stubs.RecorderServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** A recorded session ends with its record's video, event and record data on the server and its files removed. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VideoJobTest {

    @Test
    public void recordVideoIsUploadedAndItsFilesRemoved() throws Exception {
        RecorderServerStub server = StandIn.setUp();
        SessionInstance session = StandIn.record();

        // Both are awaited because the folder can still exist just after the video arrives.
        assertTrue(StandIn.await(30_000, () -> !server.videos().isEmpty() && !StandIn.sessionFolder(session.sessionName).exists()));
        JSONObject video = server.videos().get(0);
        assertEquals(session.sid, video.getString("sid"));
        assertEquals(session.initResponses.get("0").rid, video.getString("rid"));
        assertTrue(video.getInt("bytes") > 0 && video.getLong("duration") > 0);
        assertTrue(video.getJSONObject("event_data").has("session_start"));
        // record_index is sent as the string "0".
        assertEquals("0", video.getJSONObject("record_data").getString("record_index"));
        // The record's events are uploaded too.
        assertFalse(server.eventBatches().isEmpty());
    }
}
