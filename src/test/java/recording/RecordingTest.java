package recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static recording.RecordingSupport.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import app.activity.events.window.WindowHandler;
import app.di.ServiceLocator;
import app.overlay.FileUtil;
import app.overlay.render.BlueprintScreenshotHandler;
import app.view.visibility.SessionToVidHash;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import recording.sdk.BuildConfig;
import rendering.frames.FrameMetricsStore;

/** One test per job of a recording, each on what the shared recording (RecordingSupport) left. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest {

    /**
     * record() does its work only once, so every test here reads the one recording.
     */
    @Before
    public void record() throws Exception {
        RecordingSupport.record();
    }

    @Test
    public void theActivityStartsASessionLinkedToTheVisitorAndItsRecord() {
        assertNotNull(firstSession);
        SessionToVidHash row = ServiceLocator.getVidHashStore().findSession(firstSession.sessionName);
        assertNotNull(row);
        assertNotNull(row.vidHash);
        Point size = ServiceLocator.getActivityMonitor().screenSize;
        assertEquals(screenWidth, size.x);
        assertEquals("FirstScreen", recordedScreen);
        assertTrue(new File(screenChangeRecord.frames(), "0.jpg").exists());
    }

    @Test
    public void theActivityAndItsDialogAreHooked() {
        assertTrue(activity.getWindow().getCallback() instanceof WindowHandler.TrackingCallback);
        assertTrue(activity.dialog.getWindow().getCallback() instanceof WindowHandler.TrackingCallback);
        assertTrue(FrameMetricsStore.listeners.containsKey(activity.dialog.getWindow()));
    }

    @Test
    public void eachRenderingModeDrawsItsFrames() {
        // Index 1 exists in every record, since record() waited for each record's second frame.
        Bitmap nativeFrame = frame(records.get("native"), 1);
        assertTrue(near(pixelAt(nativeFrame, redView), Color.RED));
        assertTrue(near(pixelAt(nativeFrame, surface), Color.WHITE));
        Bitmap wireframe = frame(records.get("wireframe"), 1);
        assertTrue(near(pixelAt(wireframe, redView), Color.RED));
        assertFalse(near(pixelAt(wireframe, surface), Color.WHITE));
        Bitmap blueprint = frame(records.get("blueprint"), 1);
        assertTrue(near(pixelAt(blueprint, redView), BlueprintScreenshotHandler.BACKGROUND_COLOR));
        assertTrue(near(pixelAt(blueprint, surface), BlueprintScreenshotHandler.BACKGROUND_COLOR));
        Bitmap iconBlueprint = frame(records.get("icon_blueprint"), 1);
        assertTrue(near(pixelAt(iconBlueprint, redView), BlueprintScreenshotHandler.BACKGROUND_COLOR));
        assertFalse(near(pixelAt(iconBlueprint, surface), BlueprintScreenshotHandler.BACKGROUND_COLOR));
        Bitmap noRendering = frame(records.get("no_rendering"), 1);
        // With no rendering, views and masked fields alike show the screenshot colour.
        assertTrue(near(pixelAt(noRendering, redView), BuildConfig.screenshotColor));
        assertTrue(near(pixelAt(noRendering, editText), BuildConfig.screenshotColor));
    }

    @Test
    public void theEditTextAndTheTaggedViewAreMaskedInNativeFrames() {
        Bitmap nativeFrame = frame(records.get("native"), 1);
        assertTrue(near(pixelAt(nativeFrame, editText), Color.BLACK));
        assertTrue(near(pixelAt(nativeFrame, blacklisted), Color.BLACK));
        assertFalse(near(pixelAt(nativeFrame, whitelisted), Color.BLACK));
        assertFalse(near(pixelAt(frame(records.get("wireframe"), 1), editText), Color.BLACK));
    }

    @Test
    public void aRecordEndsAsJsonConfigsAndVideo() throws Exception {
        // One record ended by the screen change and one ended by a session close.
        for (Rec record : new Rec[]{screenChangeRecord, records.get("native")}) {
            JSONObject json = new JSONObject(FileUtil.readFile(record.json()));
            assertTrue(json.getLong("session_start") > 0);
            assertTrue(json.getLong("session_duration") > 0);
            JSONArray entries = new JSONArray(FileUtil.readFile(new File(record.frames(), "config_raw.txt")));
            assertTrue(entries.length() >= 2);
            long expectedDuration = 1000 / 4; // the last frame lasts one frame interval
            for (int i = 0; i < entries.length(); i++) {
                assertTrue(new File(record.frames(), entries.getJSONObject(i).getString("fileName")).exists());
                // The first entry's duration is not counted; each later one counts at least 1 ms.
                // With durations x, 250 and 260 the total is 250 + 250 + 260 = 760.
                expectedDuration += i > 0 ? Math.max(1L, entries.getJSONObject(i).getLong("duration")) : 0L;
            }
            assertTrue(FileUtil.readFile(new File(record.frames(), "config.txt")).contains("fileName '0.jpg'"));
            assertTrue(new File(record.frames(), "session_record.mp4").length() > 0);
            assertEquals(expectedDuration,
                    Long.parseLong(FileUtil.readFile(new File(record.frames(), "config_duration.txt")).trim()));
        }
        // The video size stored with the first frame is that of the native frames
        Bitmap frame = frame(records.get("native"), 0);
        JSONObject json = new JSONObject(FileUtil.readFile(records.get("native").json()));
        assertEquals(frame.getWidth(), json.getInt("video_width"));
        assertEquals(frame.getHeight(), json.getInt("video_height"));
    }

    @Test
    public void theStorageGuardFreedTheOlderSession() {
        assertFalse(oldSession.exists());
        assertTrue(new File(root, "sessions/" + firstSession.sessionName).exists());
    }
}
