package recording.sdk;

import static org.junit.Assert.*;
import static recording.sdk.PublicCallsSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.smartlook.sdk.smartlook.Smartlook;
import app.overlay.SdkPreferences;

/** Setup from options, through the concrete SDK object, with the stand-in as server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublicCallsSetupTest extends PublicCallsSupport.WithStandIn {
    @Test
    public void setupRefusesAnEmptyKeyIgnoresASecondOneAndRecordsOnceAnActivityShows() throws Exception {
        // An empty key leaves setup undone.
        sdk.setup2(new Smartlook.SetupOptionsBuilder("").build());
        assertFalse(SdkCore.setupDone);

        sdk.setup2(options(KEY));
        // A second setup is ignored: the key stays key1, from KEY.
        sdk.setup2(options("{\"ApiKey\":\"other\",\"Fps\":3,\"StartNewSession\":true,\"StartNewSessionAndUser\":false}"));
        assertEquals("key1", SdkPreferences.instance.getSettingKey());
        assertNotNull(sdk.networkMonitorLazy.getValue().networkCallback);
        // Setup alone opens no session; one starts once an activity shows.
        assertNull(sdk.getSessionManager().currentSession);

        Robolectric.buildActivity(ScreenActivity.class).setup();
        assertTrue(await(() -> sdk.getSessionUrl(false) != null, 15000));
        assertTrue(sdk.getSessionManager().isSessionActive());
        // The stub opened exactly one session.
        assertEquals(1, stub.sessions().size());
    }
}
