package events;

import static org.junit.Assert.assertEquals;

import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingMode;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recording.sdk.SmartlookCore;

@RunWith(RobolectricTestRunner.class)
public class ModeChangesTest {

    @Test
    public void trackingAndRenderingModeChangesGoIntoTheRecord() throws Exception {
        Recording.start();
        String session = Recording.session().sessionName;
        // Each mode setter writes one item into the session's record.
        SmartlookCore.INSTANCE.setEventTrackingModes(List.of(EventTrackingMode.FULL_TRACKING));
        SmartlookCore.INSTANCE.setRenderingMode(RenderingMode.WIREFRAME, null);
        SmartlookCore.INSTANCE.stopRecording();

        JSONArray trackingModes = Recording.recorded(session, "tracking_modes");
        assertEquals(1, trackingModes.length());
        // Tracking modes are recorded by their enum names.
        assertEquals("[\"FULL_TRACKING\"]", trackingModes.getJSONObject(0).getJSONArray("modes").toString());
        JSONArray renderingModes = Recording.recorded(session, "rendering_modes");
        assertEquals(1, renderingModes.length());
        // The rendering mode is recorded as a lowercase code.
        assertEquals("wireframe", renderingModes.getJSONObject(0).getString("rendering_mode"));
    }
}
