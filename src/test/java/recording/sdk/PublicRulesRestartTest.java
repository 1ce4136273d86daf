package recording.sdk;

import static org.junit.Assert.*;
import static recording.sdk.PublicCallsSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;

import app.overlay.ContextHolder;
import app.overlay.FileUtil;
import app.overlay.SdkPreferences;

/** The consistency scan on a new SDK version keeps what a recorded session left behind. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublicRulesRestartTest extends WithStandIn {

    @Test
    public void consistencyScanKeepsWhatARecordedSessionStored() throws Exception {
        record();
        String session = SmartlookCore.INSTANCE.getSessionManager().getSessionName();
        File frames = FileUtil.configRawFile(false, session, 0);
        stub.close(); // the record stays on the device, unsent
        SmartlookCore.INSTANCE.stopRecording();
        assertTrue(await(frames::exists, 15000));

        ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", 0).edit()
                .putString("LAST_KNOWN_SDK_VERSION", "1.6.0").apply();
        SdkCore.setupDone = false;
        SmartlookCore.INSTANCE.setup2(options(KEY));
        assertTrue(frames.exists());
        assertNotNull(SdkPreferences.instance.getOptions());
    }
}
