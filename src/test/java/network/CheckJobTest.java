package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.di.ServiceLocator;
import app.overlay.SdkPreferences;
import app.session.SessionInstance;
import com.smartlook.sdk.smartlook.integrations.IntegrationListener;
import sdk.recorder.core.internal.session.video.capture.CaptureSettings;
import stubs.RecorderServerStub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** A session's start asks the server for settings; the reply is kept and its vid linked to the session. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CheckJobTest {

    @Test
    public void sessionStartFetchesAndStoresSettings() throws Exception {
        RecorderServerStub server = StandIn.setUp();
        // The SDK is set up with Fps 0, so this frame rate of 5 must come from the reply.
        server.settings().getJSONObject("options").put("mobileFramerate", 5);
        List<String> visitorUrls = new ArrayList<>();
        // Registered before the screen is shown, so the visitor URL announced from the check's
        // reply is caught.
        ServiceLocator.getSessionHandler().setIntegrationListener(new IntegrationListener() {
            @Override
            public void onSessionReady(String sessionUrl) {
            }

            @Override
            public void onVisitorReady(String visitorUrl) {
                visitorUrls.add(visitorUrl);
            }
        });
        StandIn.show();
        SessionInstance session = StandIn.session();

        assertTrue(StandIn.await(20_000, () -> session.checkResponse != null));
        JSONObject visitor = server.visitors().get(0);
        // One check per session start.
        assertEquals(1, visitor.getInt("checks"));
        // key1 is the ApiKey that StandIn sets the SDK up with.
        assertEquals("key1", visitor.getString("key"));
        String vid = visitor.getString("vid");
        assertEquals(vid, ServiceLocator.getVidHashStore().getVidForSession(session.sessionName));
        assertEquals(5, CaptureSettings.frameRate);
        assertEquals("g1", SdkPreferences.instance.getOptions().storeGroup);
        // The visitor URL is the base URL plus visitors/ and the vid, announced once.
        assertEquals(List.of(server.baseUrl() + "visitors/" + vid), visitorUrls);
    }
}
