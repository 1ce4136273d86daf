package recording.sdk;

import static org.junit.Assert.*;
import static recording.sdk.PublicCallsSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** Stop and resume recording while a session records. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublicCallsStopTest extends PublicCallsSupport.WithStandIn {
    @Test
    public void stopsWhileASessionRecordsAndResumes() throws Exception {
        // A session is already recording here, as record() waits until the stub has opened it.
        record();
        sdk.stopRecording();
        assertFalse(sdk.getSessionManager().isSessionActive());
        // Stop and resume act on the running SDK, with no new setup between them.
        sdk.resumeRecording();
        assertTrue(sdk.getSessionManager().isSessionActive());
    }
}
