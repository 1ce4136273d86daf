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
import org.json.JSONObject;
import app.overlay.SdkPreferences;

/** User properties are stored and identify sends them to the stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublicCallsIdentifyTest {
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
    public void setsUserPropertiesAndIdentifies() throws Exception {
        record();
        // no public call stores the user id that identify needs: it is stored as a setter would
        SdkPreferences.instance.saveString("player-7", "SESSION_USER_IDENTIFIER");
        sdk.getStorage().setUserProperties(new JSONObject().put("plan", "gold"), false);
        assertEquals("gold", SdkPreferences.instance.getSessionUserProperties().getString("plan"));
        assertTrue(await(() -> stub.visitors().toString().contains("identifyProps"), 15000));
        assertEquals("gold", stub.visitors().get(0).getJSONObject("identifyProps").getString("plan"));
        assertEquals("player-7", stub.visitors().get(0).getString("uid"));
    }
}
