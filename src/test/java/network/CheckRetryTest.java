package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.SessionInstance;
import stubs.RecorderServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** A refused check and a refused init are each asked again after the delay, and the session still starts. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CheckRetryTest {

    @Test
    public void failedCheckAndInitAreRetried() throws Exception {
        RecorderServerStub server = StandIn.setUp();
        // Each endpoint refuses only its first request, so the retries succeed.
        server.refuse("/rec/check/mobile", 1);
        server.refuse("/rec/init/mobile", 1);
        StandIn.show();
        SessionInstance session = StandIn.session();

        // The wait is longer than in the other tests because two retries each wait their delay.
        assertTrue(StandIn.await(30_000, () -> session.sid != null));
        assertEquals(2, server.rejected().size());
        // The check is refused before the init is sent. Recorded paths end with a slash, unlike
        // the prefix given to refuse.
        assertEquals("/rec/check/mobile/", server.rejected().get(0).getString("path"));
        assertEquals("/rec/init/mobile/", server.rejected().get(1).getString("path"));
        assertEquals(server.sessions().get(0).getString("sid"), session.sid);
    }
}
