package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.overlay.FileUtil;
import app.session.SessionInstance;
import stubs.RecorderServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** A video the server refuses stays on the device with its record's files. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RefusedUploadTest {

    @Test
    public void refusedVideoKeepsItsFiles() throws Exception {
        RecorderServerStub server = StandIn.setUp();
        // Only the first upload to /write is refused.
        server.refuse("/write", 1);
        SessionInstance session = StandIn.record();

        assertTrue(StandIn.await(30_000, () -> !server.rejected().isEmpty()));
        // A plain 2 s pause that keeps running the main looper; the condition never holds, so the
        // result is ignored.
        StandIn.await(2_000, () -> false);
        assertEquals("/write", server.rejected().get(0).getString("path"));
        assertTrue(server.videos().isEmpty());
        // The refused record's video and text files stay on the device.
        assertTrue(FileUtil.sessionRecordVideoFile(false, session.sessionName, "0").exists());
        assertTrue(FileUtil.sessionTextFile(false, session.sessionName, "0").exists());
    }
}
