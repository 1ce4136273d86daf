package recording.sdk;

import static org.junit.Assert.*;
import static recording.sdk.PublicCallsSupport.*;

import android.content.SharedPreferences;

import com.smartlook.sdk.smartlook.CrashTrackingMode;
import com.smartlook.sdk.smartlook.Smartlook;
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingMode;
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingModeOption;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import api.model.CheckResponse;
import app.activity.tracking.VideoCaptureHandler.FrameEntry;
import app.http.client.ResponseCode;
import app.json.holder.JsonSerializerHolder;
import app.overlay.ContextHolder;
import app.overlay.FileUtil;
import app.overlay.SdkPreferences;
import app.session.holder.UncaughtExceptionHandler;
import sdk.recorder.core.internal.session.video.capture.CaptureSettings;

/** The rules the public calls rest on: options, setup's steps, the tracking-mode fold, rendering modes. */
@RunWith(RobolectricTestRunner.class)
public class PublicRulesTest {
    private final SmartlookCore sdk = SmartlookCore.INSTANCE;

    @Before
    public void setUp() throws Exception {
        app(null);
    }

    private static String json(String key, Object fps, boolean newSession, boolean andUser) {
        return "{\"ApiKey\":\"" + key + "\",\"Fps\":" + fps + ",\"StartNewSession\":" + newSession
                + ",\"StartNewSessionAndUser\":" + andUser + "}";
    }

    private static SharedPreferences prefs() {
        return ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", 0);
    }

    private void setupAgain(Smartlook.SetupOptions options) {
        SdkCore.setupDone = false;
        sdk.setup2(options);
    }

    @Test
    public void optionsParsing() throws Exception {
        Smartlook.SetupOptions options = options(json("k", 4, true, true));
        assertEquals("k", options.smartlookAPIKey);
        assertEquals(Integer.valueOf(4), options.fps);
        assertTrue(options.adaptiveFramerateEnabled);
        assertTrue(options.startNewSession);
        assertFalse(options.startNewSessionAndUser);
        assertTrue(options(json("k", 4, false, true)).startNewSessionAndUser);
        assertFalse(options("{\"ApiKey\":\"k\",\"Fps\":4,\"StartNewSession\":false,\"StartNewSessionAndUser\":false,"
                + "\"UseAdaptiveFramerate\":false}").adaptiveFramerateEnabled);
        assertThrows(IllegalArgumentException.class, () -> options(json("", 4, false, false)));
        assertThrows(JSONException.class, () -> options("{\"ApiKey\":\"k\",\"StartNewSession\":false}"));
    }

    @Test
    public void newSessionDropsTheInitResponseAndNewUserTheVisitorHash() throws Exception {
        prefs().edit().putString("SDK_INIT_RESPONSE", "{\"sid\":\"s1\"}").apply();
        sdk.vidHashStoreLazy.getValue().persistHashTable();
        String hash = prefs().getString("SDK_SETTING_VID_HASH_TABLE", null);
        assertNotNull(hash);
        setupAgain(options(json("k", 2, true, false)));
        assertNull(prefs().getString("SDK_INIT_RESPONSE", null));
        assertEquals(hash, prefs().getString("SDK_SETTING_VID_HASH_TABLE", null));
        setupAgain(options(json("k", 2, false, true)));
        assertNotEquals(hash, prefs().getString("SDK_SETTING_VID_HASH_TABLE", null));
    }

    @Test
    public void frameRateAndStoredSwitches() throws Exception {
        setupAgain(options("{\"ApiKey\":\"k\",\"Fps\":5,\"StartNewSession\":false,\"StartNewSessionAndUser\":false,"
                + "\"UseAdaptiveFramerate\":false}"));
        assertFalse(CaptureSettings.allowFrameRateChange);
        assertEquals(5, prefs().getInt("SDK_FRAME_RATE", 0));
        assertFalse(prefs().getBoolean("ADAPTIVE_FRAMERATE_ENABLED", true));
        assertFalse(prefs().getBoolean("SDK_EXPERIMENTAL", true));

        setupAgain(with(options(json("k", 11, false, false)), "experimental", true));
        assertTrue(CaptureSettings.allowFrameRateChange);
        assertEquals(CaptureSettings.defaultFrameRate(), prefs().getInt("SDK_FRAME_RATE", 0));
        assertTrue(prefs().getBoolean("GL_SURFACE_CAPTURE", false));
    }

    @Test
    public void crashTrackingModes() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            setupAgain(with(options(json("k", 2, false, false)), "crashTrackingMode", CrashTrackingMode.DISABLE));
            assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
            setupAgain(options(json("k", 2, false, false)));
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);
            Thread.setDefaultUncaughtExceptionHandler(before);
            setupAgain(with(options(json("k", 2, false, false)), "crashTrackingMode", CrashTrackingMode.FORCE));
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionHandler);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void keyPrefixesChooseTheServerEnvironment() throws Exception {
        setupAgain(options(json("alfa_k1", 2, false, false)));
        assertEquals("k1", SdkPreferences.instance.getSettingKey());
        assertEquals(0, JsonSerializerHolder.INSTANCE.getEnvironment().code);
        setupAgain(options(json("beta_k2", 2, false, false)));
        assertEquals("k2", SdkPreferences.instance.getSettingKey());
        assertEquals(1, JsonSerializerHolder.INSTANCE.getEnvironment().code);
        JsonSerializerHolder.INSTANCE.setEnvironment(new ResponseCode(2));
        setupAgain(options(json("k3", 2, false, false)));
        assertEquals("k3", SdkPreferences.instance.getSettingKey());
        assertEquals(2, JsonSerializerHolder.INSTANCE.getEnvironment().code);
    }

    @Test
    public void trackingModesFoldIntoOneMask() throws Exception {
        setupAgain(with(options(json("k", 2, false, false)), "eventTrackingModes",
                Arrays.asList(EventTrackingMode.IGNORE_USER_INTERACTION, EventTrackingMode.IGNORE_RAGE_CLICKS)));
        assertEquals(2, prefs().getInt("EVENT_TRACKING_MODE", -1));
        assertEquals(Arrays.asList(EventTrackingMode.IGNORE_USER_INTERACTION, EventTrackingMode.IGNORE_RAGE_CLICKS),
                EventTrackingMode.fromCode((byte) 2));
        sdk.setEventTrackingModes(Collections.emptyList());
        assertEquals(7, prefs().getInt("EVENT_TRACKING_MODE", -1));
        assertTrue(sdk.getEventSender().isEnabled(EventTrackingMode.FULL_TRACKING));
    }

    @Test
    public void renderingModesAndTheServersPermission() throws Exception {
        setupAgain(with(with(options(json("k", 2, false, false)), "renderingMode", RenderingMode.WIREFRAME),
                "renderingModeOption", RenderingModeOption.ICON_BLUEPRINT));
        assertEquals("icon_blueprint", prefs().getString("INTERNAL_RENDERING_MODE", null));
        sdk.setRenderingModeByName("wireframe", null);
        assertEquals("wireframe", prefs().getString("INTERNAL_RENDERING_MODE", null));
        sdk.setRenderingMode(RenderingMode.NATIVE, RenderingModeOption.BLUEPRINT);
        assertNull(prefs().getString("INTERNAL_RENDERING_MODE", null));
        sdk.setRenderingModeByName("no_rendering", null);
        assertEquals("no_rendering", prefs().getString("INTERNAL_RENDERING_MODE", null));
        sdk.setRenderingModeByName("sketch", null);
        assertNull(prefs().getString("INTERNAL_RENDERING_MODE", null));

        CheckResponse.SDKOptions options = CheckResponse.SDKOptions.PARSER.parse(
                new JSONObject("{\"storeGroup\":\"g\",\"mobileFramerate\":2,\"mobileBitrate\":1,\"mobileTargetHeight\":720,"
                        + "\"maxRecordDuration\":1,\"mobileData\":true,\"recordNetwork\":false,\"canSwitchRenderingMode\":false}"));
        SdkPreferences.instance.saveObject(options, "SDK_OPTIONS");
        sdk.setRenderingModeByName("native", null);
        sdk.setRenderingModeByName("wireframe", "blueprint");
        assertEquals("native", prefs().getString("INTERNAL_RENDERING_MODE", null));
    }

    @Test
    public void consistencyScanKeepsConsistentFilesAndWipesInconsistentOnes() throws Exception {
        File frames = FileUtil.configRawFile(true, "S1", 0);
        FileUtil.writeFile(JsonSerializerHolder.getConfigReader().toJson(
                Arrays.asList(new FrameEntry(0, 500, 1000), new FrameEntry(1, 500, 1500))), frames);
        setupAgain(options(json("k", 2, false, false)));
        assertTrue(frames.exists());
        assertEquals("k", SdkPreferences.instance.getSettingKey());

        prefs().edit().remove("CONSISTENCY_CHECKED").apply();
        FileUtil.writeFile("[{\"fileName\":\"0.jpg\",\"size\":3}]", frames);
        SdkCore.setupDone = false;
        sdk.setup2(new Smartlook.SetupOptionsBuilder("k").build());
        assertFalse(frames.exists());
        assertFalse(new File(FileUtil.sessionsRootPath, "S1").exists());
    }
}
