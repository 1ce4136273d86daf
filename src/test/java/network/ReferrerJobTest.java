package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.overlay.ContextHolder;
import app.overlay.SdkPreferences;
import stubs.RecorderServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** A saved referrer is sent once the session has its sid and vid. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReferrerJobTest {

    @Test
    public void savedReferrerReachesTheSession() throws Exception {
        RecorderServerStub server = StandIn.setUp();
        // Saved before any session exists; it must wait for the sid and vid.
        SdkPreferences.saveReferrer("campaign-1", "store");
        StandIn.show();

        // The session entry exists before the referrer is attached, hence the has check.
        assertTrue(StandIn.await(20_000, () -> !server.sessions().isEmpty() && server.sessions().get(0).has("referer")));
        assertEquals("campaign-1", server.sessions().get(0).getString("referer"));
        assertEquals("store", server.sessions().get(0).getString("referer_source"));
        // The flag is cleared after the send. The default true makes a missing key keep the wait
        // going.
        assertTrue(StandIn.await(5_000, () -> !ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", 0)
                .getBoolean("REFERRER_UPDATE_FORCE", true)));
    }
}
