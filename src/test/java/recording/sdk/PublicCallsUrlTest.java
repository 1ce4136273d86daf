package recording.sdk;

import static org.junit.Assert.*;
import static recording.sdk.PublicCallsSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.smartlook.sdk.smartlook.integrations.IntegrationListener;

/** The session URL, given to the caller and to the integration listener. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublicCallsUrlTest extends PublicCallsSupport.WithStandIn {
    @Test
    public void givesTheSessionUrlToTheCallerAndTheIntegrationListener() throws Exception {
        record();
        String[] ready = new String[2];
        sdk.getSessionManager().setIntegrationListener(new IntegrationListener() {
            @Override
            public void onSessionReady(String url) {
                ready[0] = url;
            }

            @Override
            public void onVisitorReady(String url) {
                ready[1] = url;
            }
        });
        String url = sdk.getSessionUrl(false);
        assertEquals(url, ready[0]);
        assertTrue(url, url.startsWith(stub.baseUrl() + "sessions/"));
        assertTrue(sdk.getSessionUrl(true).startsWith(url + "?time="));
        assertTrue(ready[1], ready[1].startsWith(stub.baseUrl() + "visitors/"));
    }
}
