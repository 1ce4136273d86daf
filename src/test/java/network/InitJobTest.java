package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.di.ServiceLocator;
import app.overlay.FileUtil;
import app.session.SessionInstance;
import com.smartlook.sdk.smartlook.integrations.IntegrationListener;
import stubs.RecorderServerStub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** After the check, the session's first record gets its rid, the session its sid and play URL. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InitJobTest {

    @Test
    public void firstRecordGetsItsIdsFromTheServer() throws Exception {
        RecorderServerStub server = StandIn.setUp();
        List<String> sessionUrls = new ArrayList<>();
        ServiceLocator.getSessionHandler().setIntegrationListener(new IntegrationListener() {
            @Override
            public void onSessionReady(String sessionUrl) {
                sessionUrls.add(sessionUrl);
            }

            @Override
            public void onVisitorReady(String visitorUrl) {
            }
        });
        StandIn.show();
        SessionInstance session = StandIn.session();

        // The sid comes from the init reply, which follows the check.
        assertTrue(StandIn.await(20_000, () -> session.sid != null));
        JSONObject stored = server.sessions().get(0);
        assertEquals(stored.getString("sid"), session.sid);
        assertEquals(stored.getJSONArray("records").getJSONObject(0).getString("rid"), session.initResponses.get("0").rid);
        // The session is filed under the visitor from the check.
        assertEquals(server.visitors().get(0).getString("vid"), stored.getString("vid"));
        // The play URL is announced once, when the session is ready.
        assertEquals(List.of(stored.getString("playUrl")), sessionUrls);
        // The first record's info file is on disk once its init is done.
        assertTrue(FileUtil.sessionRecordingInfoFile(false, session.sessionName, "0").exists());
    }
}
