package recording.sdk;

import static org.junit.Assert.*;
import static recording.sdk.PublicCallsSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType;
import org.json.JSONObject;

/** A tracked view and a custom event reach the stand-in once recording stops. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PublicCallsTrackTest extends PublicCallsSupport.WithStandIn {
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
