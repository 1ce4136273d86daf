package recording.sdk;

import static org.junit.Assert.*;
import static recording.sdk.PublicCallsSupport.*;

import com.segment.analytics.Middleware;
import com.segment.analytics.integrations.BasePayload;
import com.segment.analytics.integrations.TrackPayload;
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.overlay.SdkPreferences;

/** The public calls that need no server: rendering and tracking modes, and the Segment bridge. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    private final SmartlookCore sdk = SmartlookCore.INSTANCE;

    @Before
    public void setUp() throws Exception {
        // No stub: these calls need no server.
        app(null);
        sdk.setup2(options(KEY));
    }

    @Test
    public void setsTheRenderingModeAndTheEventTrackingModes() {
        // With an option given, the stored rendering mode is the option's name.
        sdk.setRenderingModeByName("wireframe", "blueprint");
        assertEquals("blueprint", SdkPreferences.getInternalRenderingMode());
        sdk.setRenderingMode(RenderingMode.NATIVE, null);
        assertEquals("native", SdkPreferences.getInternalRenderingMode());

        sdk.setEventTrackingModes(Arrays.asList(EventTrackingMode.IGNORE_RAGE_CLICKS));
        assertFalse(sdk.getEventSender().isEnabled(EventTrackingMode.IGNORE_RAGE_CLICKS));
        assertTrue(sdk.getEventSender().isEnabled(EventTrackingMode.IGNORE_USER_INTERACTION));
        assertFalse(sdk.getEventSender().isEnabled(EventTrackingMode.FULL_TRACKING));
    }

    @Test
    public void segmentMiddlewarePassesEventsOn() {
        // The chain keeps what the middleware passes on; the payload must reach proceed as the
        // same object.
        Middleware middleware = sdk.createMiddleware(null);
        TrackPayload payload = new TrackPayload.Builder().event("played").userId("u1")
                .properties(Collections.singletonMap("level", 2)).build();
        BasePayload[] passed = new BasePayload[1];
        middleware.intercept(new Middleware.Chain() {
            @Override
            public BasePayload payload() {
                return payload;
            }

            @Override
            public void proceed(BasePayload p) {
                passed[0] = p;
            }
        });
        assertSame(payload, passed[0]);
        // The track call's user id reaches the Segment client too.
        assertEquals("u1", sdk.segmentLazy.getValue().getUserId());
    }
}
