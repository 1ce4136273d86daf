package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.overlay.FileUtil;
import app.session.SessionInstance;
import stubs.RecorderServerStub;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * Sessions recorded while no server answers stay on the device; the next session that reaches the server
 * uploads them after its own, oldest first, and removes their folders.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LeftSessionTest {

    @Test
    public void sessionsLeftWithoutServerAreUploadedOldestFirst() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Every request fails against the closed port, so the sessions stay on the device.
        System.setProperty("sdk.rest.baseUrl", "https://127.0.0.1:" + port + "/");
        StandIn.setUpSdk();
        List<SessionInstance> left = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ActivityController<Activity> app = StandIn.show();
            SessionInstance session = StandIn.session();
            left.add(session);
            StandIn.awaitFrames(session);
            app.pause().stop();
            // Each session must have ended and written its record 0 video before the next one
            // starts.
            assertTrue(StandIn.await(20_000, () -> StandIn.session() == null
                    && FileUtil.sessionRecordVideoFile(false, session.sessionName, "0").exists()));
            Thread.sleep(1500); // the app stays away a moment: a screen shown within a second joins the last batch
        }
        // The folder the device lists last is made the oldest: only an oldest-first upload sends it first.
        File[] listed = new File(FileUtil.sessionsRootPath).listFiles();
        assertEquals(2, listed.length);
        assertTrue(listed[1].setLastModified(System.currentTimeMillis() - 3_600_000));
        // The aged folder is mapped back to its session by name.
        SessionInstance oldest = left.get(0).sessionName.equals(listed[1].getName()) ? left.get(0) : left.get(1);
        SessionInstance newest = oldest == left.get(0) ? left.get(1) : left.get(0);

        RecorderServerStub server = StandIn.startServer(port);
        SessionInstance current = StandIn.record();

        // Three videos, from the current session and both left ones, plus both left folders
        // removed; 90 s covers all of it.
        assertTrue(StandIn.await(90_000, () -> server.videos().size() == 3
                && !StandIn.sessionFolder(left.get(0).sessionName).exists()
                && !StandIn.sessionFolder(left.get(1).sessionName).exists()));
        List<JSONObject> videos = server.videos();
        // The current session's video goes up before any left one.
        assertEquals(current.sid, videos.get(0).getString("sid"));
        // The left sessions are told apart by the session start sent in record_data.
        assertEquals(oldest.start, videos.get(1).getJSONObject("record_data").getLong("session_start"));
        assertEquals(newest.start, videos.get(2).getJSONObject("record_data").getLong("session_start"));
    }
}
