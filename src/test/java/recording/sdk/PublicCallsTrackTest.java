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
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType;
import org.json.JSONObject;

/** A tracked view and a custom event reach the stand-in once recording stops. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublicCallsTrackTest {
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
    public void tracksAViewAndACustomEvent() throws Exception {
        record();
        sdk.trackViewByName("Basket", "fragment", "start");
        sdk.trackView("Basket", ViewType.FRAGMENT, ViewState.fromString("stop"));
        sdk.trackEvent("bought", new JSONObject().put("price", 3));
        sdk.stopRecording();
        assertTrue(await(() -> stub.eventBatches().toString().contains("bought"), 15000));
        String events = stub.eventBatches().toString();
        assertTrue(events, events.contains("Basket"));
    }
}
