package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.overlay.FileUtil;
import app.session.SessionInstance;
import recording.sdk.SmartlookCore;
import stubs.RecorderServerStub;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/** The events an app tracks reach the server as the session writes them (here when the app is left); the batch file then goes. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventBatchJobTest {

    @Test
    public void trackedEventIsUploadedInABatch() throws Exception {
        RecorderServerStub server = StandIn.setUp();
        ActivityController<Activity> app = StandIn.show();
        SessionInstance session = StandIn.session();
        // The event is tracked after init, so its batch can carry the sid and the rid.
        assertTrue(StandIn.await(20_000, () -> session.sid != null));

        SmartlookCore.INSTANCE.trackEvent("purchase", new JSONObject().put("amount", 3));
        app.pause().stop();

        // The event's name appears quoted somewhere in the batches' JSON.
        assertTrue(StandIn.await(20_000, () -> server.eventBatches().toString().contains("\"purchase\"")));
        JSONObject batch = server.eventBatches().get(0);
        assertEquals(session.sid, batch.getString("sid"));
        // This is the rid of record "0", the session's first record.
        assertEquals(session.initResponses.get("0").rid, batch.getString("rid"));
        File batches = FileUtil.sessionAnalyticsFile(false, false, session.sessionName, "0");
        // After the upload the batch folder is empty or gone; list() returns null when it does not
        // exist.
        assertTrue(StandIn.await(5_000, () -> batches.list() == null || batches.list().length == 0));
    }
}
