package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.identify.Identifier;
import app.overlay.SdkPreferences;
import recording.sdk.SmartlookCore;
import stubs.RecorderServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** An app names its user and the user's properties: the server's visitor gets them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class IdentifyJobTest {

    @Test
    public void userIdentifierAndPropertiesReachTheVisitor() throws Exception {
        RecorderServerStub server = StandIn.setUp();
        StandIn.show();
        assertTrue(StandIn.await(20_000, () -> StandIn.session().checkResponse != null));

        Identifier identifier = SmartlookCore.INSTANCE.getStorage();
        identifier.setUserIdentifier("user-7");
        identifier.setUserProperties(new JSONObject().put("plan", "pro"), false);

        // This also waits for the stored flag, so the counts are read only after the SDK has
        // finished the identify.
        assertTrue(StandIn.await(20_000, () -> server.visitors().get(0).optInt("identifies") > 0
                && SdkPreferences.getBoolean(SdkPreferences.instance, "IDENTIFY_ALREADY_DONE", false, 2)));
        JSONObject visitor = server.visitors().get(0);
        // The id and the properties, set one after the other, reach the server in a single
        // identify.
        assertEquals(1, visitor.getInt("identifies"));
        assertEquals("user-7", visitor.getString("uid"));
        assertEquals("pro", visitor.getJSONObject("identifyProps").getString("plan"));
    }
}
