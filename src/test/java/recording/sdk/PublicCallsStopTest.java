package recording.sdk;

import static org.junit.Assert.*;
import static recording.sdk.PublicCallsSupport.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.RecorderServerStub;

/** Stop and resume recording while a session records. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublicCallsStopTest {
    private RecorderServerStub stub;
    private final SmartlookCore sdk = SmartlookCore.INSTANCE;

    @Before
    public void start() throws Exception {
        stub = new RecorderServerStub(0);
        app(stub);
    }

    @After
    public void stop() {
        stub.close();
    }

    @Test
    public void stopsWhileASessionRecordsAndResumes() throws Exception {
        record();
        sdk.stopRecording();
        assertFalse(sdk.getSessionManager().isSessionActive());
        sdk.resumeRecording();
        assertTrue(sdk.getSessionManager().isSessionActive());
    }
}
