/*
 * Configures and drives the recording SDK. buildSetupOptions turns a JSON string into a setup
 * builder, and setup2 does the one-time work: it clears stored state on request, checks that
 * stored preferences and session files agree, saves capture settings, installs crash tracking,
 * network monitoring and activity lifecycle monitoring, and then sets the shared setupDone flag.
 * stopRecording, resumeRecording, trackView and trackEvent do nothing until that flag is set, so
 * setup2 must first run to the end. Collaborators come lazily from ServiceLocator. Rendering-mode
 * and event-tracking changes are written to the "SMART_LOOK_SDK" preferences and also appended as
 * events to the current session.
 */
package recording.sdk

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.segment.analytics.Middleware
import com.smartlook.sdk.smartlook.CrashTrackingMode
import com.smartlook.sdk.smartlook.Smartlook
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingMode
import com.smartlook.sdk.smartlook.analytics.video.annotations.RenderingModeOption
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType
import com.smartlook.sdk.smartlook.integrations.segment.SegmentMiddlewareOption
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import org.json.JSONObject
import app.http.client.ResponseCode
import api.model.InitResponse
import api.model.CheckResponse
import recording.sdk.json.JsonUtil
import app.json.holder.JsonSerializerHolder
import app.di.ServiceLocator
import app.session.SessionTracker
import app.activity.tracking.ActivityMonitor
import app.activity.tracking.VideoCaptureHandler
import keyboard.event.ModesEvent
import keyboard.event.ScreenViewEvent
import sdk.recorder.core.internal.session.video.capture.CaptureSettings
import app.sensitive.view.VideoSize
import app.session.holder.CrashTracker
import app.session.holder.SessionHolder
import app.session.holder.SessionHolderListener
import app.session.holder.SessionLifecycle
import app.session.holder.UncaughtExceptionHandler
import app.tracking.EventConfig
import app.identify.Identifier
import app.session.network.ConnectivityCallback
import app.session.network.NetworkMonitor
import app.overlay.ContextHolder
import app.overlay.FileUtil
import app.overlay.Logger
import app.overlay.SdkPreferences
import app.overlay.VidHashStore
import app.visitor.VisitorStore
import recording.sdk.visitor.segment.SegmentMiddleware
import recording.sdk.visitor.segment.SegmentStore
import java.io.File
import java.lang.ref.WeakReference

/**
 * Contains the core functionality of the SDK
 * - Setups and provides instances of essential SDK classes.
 * - Provides basic public functions.
 *
 */
public abstract class SdkCore
{

    @JvmField
    var pendingSessionId: String? = null

    companion object {
        /**
         * Lives in the companion, so one flag is shared by every SdkCore instance. It is set only
         * as the last step of setup2, so a setup that returns early leaves it false and a later
         * setup2 call can run again.
         */
        @JvmField
        var setupDone: Boolean = false
    }


    // Each lazy field below asks ServiceLocator for its object on the first access of value and
    // then keeps that object for this instance.
    @JvmField
    val crashTrackerLazy: Lazy<CrashTracker> = lazy { ServiceLocator.getCrashTracker() }

    @JvmField
    val sessionHolderLazy: Lazy<SessionHolder> = lazy { ServiceLocator.getSessionHolder() }

    @JvmField
    val networkMonitorLazy: Lazy<NetworkMonitor> = lazy { ServiceLocator.getNetworkMonitor() }

    @JvmField
    val recordingLazy: Lazy<ActivityMonitor> = lazy { ServiceLocator.getActivityMonitor() }

    @JvmField
    val eventSenderLazy: Lazy<EventConfig> = lazy { ServiceLocator.getEventConfig() }

    @JvmField
    val sessionManagerLazy: Lazy<SessionTracker> = lazy { ServiceLocator.getSessionHandler() }

    @JvmField
    val identifierLazy: Lazy<Identifier> = lazy { ServiceLocator.getIdentifier() }

    @JvmField
    val vidHashStoreLazy: Lazy<VidHashStore> = lazy { ServiceLocator.getVidHashStore() }

    @JvmField
    val visitorStoreLazy: Lazy<VisitorStore> = lazy { ServiceLocator.getVisitorStore() }

    @JvmField
    val videoCaptureHandlerLazy: Lazy<VideoCaptureHandler> = lazy { ServiceLocator.getVideoCaptureHandler() }

    @JvmField
    val segmentLazy: Lazy<SegmentStore> = lazy { ServiceLocator.getSegmentStore() }

    // Wraps the lazily resolved segment store in a SegmentMiddleware. The options list does not
    // change what is returned.
    fun createMiddleware(segmentMiddlewareOptions: List<SegmentMiddlewareOption>?): Middleware {
        val segmentStore = segmentLazy.value

        val enableDebug = segmentMiddlewareOptions?.map {
            it.code
        } ?: SegmentMiddlewareOption.ENABLE_DEFAULT.code

        return SegmentMiddleware(segmentStore)
    }

    // Missing "ApiKey", "Fps", "StartNewSession" or "StartNewSessionAndUser" keys make the
    // JSONObject getters throw. "UseAdaptiveFramerate" defaults to true when absent.
    public fun buildSetupOptions(setupOptions: String): Smartlook.SetupOptionsBuilder {
        val setupOptionsJson = JSONObject(setupOptions)
        val smartlookApiKey: String = setupOptionsJson.getString("ApiKey")
        val fps: Int = setupOptionsJson.getInt("Fps")
        val startNewSession: Boolean = setupOptionsJson.getBoolean("StartNewSession")
        val startNewSessionAndUser: Boolean = setupOptionsJson.getBoolean("StartNewSessionAndUser")
        val useAdaptiveFramerate : Boolean = setupOptionsJson.optBoolean("UseAdaptiveFramerate", true)


        // An empty key fails here with IllegalArgumentException, before any builder is created.
        require(!(smartlookApiKey.isNullOrEmpty()))

        val setupOptionsBuilder: Smartlook.SetupOptionsBuilder = Smartlook.SetupOptionsBuilder(smartlookApiKey)
            .useAdaptiveFramerate(useAdaptiveFramerate)
            .setFps(fps)

        // When both flags are true, only startNewSession is applied, because it is checked first.
        when {
            startNewSession -> {
                setupOptionsBuilder.startNewSession()
            }
            startNewSessionAndUser -> {
                setupOptionsBuilder.startNewSessionAndUser()
            }
            else -> {
                // Do nothing
            }
        }

        return setupOptionsBuilder
    }

    // Runs at most once per process while setupDone is true. The order matters: stored state is
    // cleared before the consistency check reads it, and the setting key is saved before activity
    // monitoring starts.
    open fun setup2(setupOptions: Smartlook.SetupOptions) {

        // Repeated calls after a successful setup return without touching preferences, handlers or
        // callbacks, so nothing is registered twice.
        if (setupDone) return

        val key = setupOptions.smartlookAPIKey
        if (TextUtils.isEmpty(key)) {
            Logger.warn(LogAspect.PUBLIC, "Smartlook", "Smartlook api key cannot be empty!")

            return
        }

        // Clearing preferences drops the stored session state. The "and user" variant also clears
        // vidHashStoreLazy, which a plain new session keeps.
        if (setupOptions.startNewSession || setupOptions.startNewSessionAndUser) {
            SdkPreferences.clearInitResponse()
            if (setupOptions.startNewSessionAndUser) {
                vidHashStoreLazy.value.clear()
            }
        }

        val eventTrackingModes: List<EventTrackingMode> = setupOptions.eventTrackingModes
        // Null or empty modes fall back to FULL_TRACKING, so a mode value is always stored.
        if (!eventTrackingModes.isNullOrEmpty())
            setEventTrackingModes(setupOptions.eventTrackingModes)
        else {
            this.setEventTrackingModes(listOf(EventTrackingMode.FULL_TRACKING))
        }

        //compare and check last sdk version cache
        val lastKnownSdkVersion = SdkPreferences.instance.preferences.getString("LAST_KNOWN_SDK_VERSION", null)
        // The check is skipped only when the stored version string matches and the flag is true. A
        // different version, or no stored version, repeats the check.
        if ("1.7.0-native" == lastKnownSdkVersion && SdkPreferences.getBoolean(SdkPreferences.instance, "CONSISTENCY_CHECKED", false, 0)) {
            Logger.debug(LogAspect.CONSISTENCY, "Consistency", "SDK files and preferences consistency already checked.")
        } else {
            // Each stored preference group must match the key list of its model. If any group
            // fails, preferencesComplete is false, consistent stays false, and everything is
            // wiped.
            val preferencesComplete = SdkPreferences.instance.matchesList("FOLDER_SIZE", FileUtil.FolderSize.fieldDescriptors) &&
                    SdkPreferences.instance.matchesList("SDK_VIDEO_SIZE", VideoSize.fields) &&
                    SdkPreferences.instance.matchesList("SDK_INIT_RESPONSE", InitResponse.KEYS) &&
                    SdkPreferences.instance.matchesList("SDK_ANALYTICS_SETTINGS", CheckResponse.AnalyticsSettings.KEYS) &&
                    SdkPreferences.instance.matchesList("SDK_RECORDING_SETTINGS", CheckResponse.RecordingSettings.KEYS) &&
                    SdkPreferences.instance.matchesList("SDK_OPTIONS", CheckResponse.SDKOptions.KEYS) &&
                    SdkPreferences.instance.matchesList("SDK_CONSENT", CheckResponse.Consent.KEYS)

            var consistent = false

            if (preferencesComplete) {
                val sessionFolders = File(FileUtil.sessionsRootPath).listFiles()
                // Having no session folders, or none listed, counts as consistent.
                consistent = sessionFolders == null || sessionFolders.isEmpty()

                if (!consistent) {
                    // Only the first listed session folder and its first image folder are checked.
                    // File.listFiles gives no ordering guarantee, so which folder is first is not
                    // fixed.
                    val sessionFolder = sessionFolders!![0]
                    val sessionsImages: Array<File>? = File(sessionFolder, "video_images").listFiles()
                    consistent = sessionsImages == null || sessionsImages.isEmpty()

                    if (!consistent) {
                        val firstImageFolder = sessionsImages!![0]
                        val firstConfigRawFile = File(firstImageFolder, "config_raw.txt")
                        val firstConfigRaw = FileUtil.readFile(firstConfigRawFile)

                        // A missing or unreadable config_raw.txt (readFile returns null) counts as
                        // consistent. Only a file that is present is checked against the frame
                        // entry JSON names.
                        consistent = if (firstConfigRaw != null) {
                            JsonUtil.checkConsistency(firstConfigRaw, VideoCaptureHandler.FrameEntry.JSON_NAMES)
                        } else {
                            true
                        }
                    }
                }
            }

            if (consistent) {
                Logger.debug(LogAspect.CONSISTENCY, "Consistency", "SDK files and preferences are consistent.")
            } else {
                Logger.info(
                    LogAspect.CONSISTENCY,
                    "Consistency",
                    "SDK files and preferences are inconsistent -> removing all"
                )
                // Clears every key in the SDK preferences, including the stored version, and
                // deletes all session folders. The version and the checked flag are written again
                // right after.
                SdkPreferences.instance.preferences.edit().clear().apply()
                FileUtil.deleteFiles(File(FileUtil.sessionsRootPath).listFiles())
            }
            // Saved after any wipe, so the flag outlives the clear and the next setup can skip the
            // check if the version still matches.
            SdkPreferences.instance.saveBoolean(true, "CONSISTENCY_CHECKED")
        }

        SdkPreferences.instance.saveString("1.7.0-native", "LAST_KNOWN_SDK_VERSION")

        //check adaptive framerate

        val adaptiveFramerateEnabled = setupOptions.adaptiveFramerateEnabled

        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // later reads in this process see the value.
        ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)
            .edit().putBoolean("ADAPTIVE_FRAMERATE_ENABLED", adaptiveFramerateEnabled).apply()

        val experimental : Boolean = setupOptions.experimental
        // Flavors that always capture GL surfaces
        val isBridgeWrapper = ("nativeapp" == "unreal" ||
                "nativeapp" == "unity" ||
                "nativeapp" == "unityLite" ||
                "nativeapp" == "cocos" ||
                "nativeapp" == "flutter")

        ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)
            .edit().putBoolean("SDK_EXPERIMENTAL", experimental).apply()

        // GL surface capture is on when either isBridgeWrapper or the experimental option is true.
        val gl_surface_capture : Boolean = isBridgeWrapper || experimental
        ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)
            .edit().putBoolean("GL_SURFACE_CAPTURE", gl_surface_capture).apply()

        var frame_rate: Int? = setupOptions.fps
        // Three cases. With no fps, the default is used and later rate changes are allowed. With
        // an fps outside the valid range, the default is used, changes are allowed and a warning
        // is logged. With a valid fps, that rate is fixed and changes are disallowed.
        if (frame_rate == null) {
            CaptureSettings.allowFrameRateChange = true
            CaptureSettings.frameRate = CaptureSettings.defaultFrameRate()
        } else if (!CaptureSettings.isValidFrameRate(frame_rate)) {
            CaptureSettings.allowFrameRateChange = true
            CaptureSettings.frameRate = CaptureSettings.defaultFrameRate()
            Logger.warn(
                LogAspect.PUBLIC, "b", String.format(
                    "Framerate has to be in range between min: %d fps - max: %d fps -> using default: %d fps",
                    CaptureSettings.MIN_FRAME_RATE, CaptureSettings.MAX_FRAME_RATE, CaptureSettings.DEFAULT_FRAME_RATE
                )
            )
        } else {
            CaptureSettings.allowFrameRateChange = false
            CaptureSettings.frameRate = frame_rate
        }
        Logger.debug(
            LogAspect.PRIVATE, "b", String.format(
                "Frame rate setup: frameRate=[%d] allowFrameRateChange=[%s]",
                CaptureSettings.frameRate, CaptureSettings.allowFrameRateChange.toString()
            )
        )
        // The final frame rate, whichever branch chose it, is saved to the preferences.
        SdkPreferences.setFrameRate(CaptureSettings.frameRate)

        //Get rendering mode if setup
        val renderingModeLocal = setupOptions.renderingMode

        // With no rendering mode, NATIVE is applied, which still goes through setRenderingMode's
        // checks and saving.
        if (renderingModeLocal != null) {
            setRenderingMode(renderingModeLocal, setupOptions.renderingModeOption)
        } else {
            setRenderingMode(RenderingMode.NATIVE, null)
        }

        // Crash tracking: another crash reporter on the classpath disables it unless it is forced
        val crashTrackerMode = setupOptions.crashTrackingMode
        // DISABLE turns tracking off. Otherwise, if the mode is not FORCE and any class named in
        // CrashTracker.classNames can be loaded, tracking is turned off too. In every other case
        // the handler is installed.
        if (crashTrackerMode != CrashTrackingMode.DISABLE) {
            if (crashTrackerMode != CrashTrackingMode.FORCE && CrashTracker.classNames.any {
                        try {
                            // A class that cannot be loaded throws. The exception is caught and
                            // treated as not present.
                            Class.forName(it)
                            true
                        } catch (ex: Exception) {
                            false
                        }
                    })
            {
                Logger.debug(LogAspect.PUBLIC, "CrashTracking", "Smartlook crash tracking disabled.")
            } else {
                val crashTracker = crashTrackerLazy.value
                // The current default handler must be read before it is replaced, or the reference
                // to it would be lost.
                crashTracker.defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandler(crashTracker))

                // The session lifecycle is built with monitoring already set to true and then
                // started.
                val sessionLifecycle = SessionLifecycle(SessionHolderListener(sessionHolderLazy.value))
                sessionLifecycle.monitoring = true
                sessionLifecycle.start()
            }
        } else {
            Logger.debug(LogAspect.PUBLIC, "CrashTracking", "Smartlook crash tracking disabled.")
        }

        // Network monitoring
        val networkMonitor = networkMonitorLazy.value
        // registerDefaultNetworkCallback exists only from API 24 (N), so older devices get no
        // connectivity callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val callback = ConnectivityCallback(networkMonitor)
            networkMonitor.networkCallback = callback
            try {
                // The callback is stored on the monitor before registration, so it is set even if
                // registration throws and the exception is swallowed.
                networkMonitor.connectivityManager.value.registerDefaultNetworkCallback(callback)
            } catch (e: Exception) {
                // registration failures are ignored
            }
        }

        //Check key if welcome to beta or alpha
        val settingKey = setupOptions.smartlookAPIKey
        when {
            // The "alfa_" and "beta_" prefixes pick the environment code 0 or 1 and are removed
            // before the key is saved. Any other key is saved as given and leaves the environment
            // unchanged. For example, "beta_abc" saves "abc" with environment 1.
            settingKey.startsWith("alfa_") -> {
                JsonSerializerHolder.environment = ResponseCode(0)
                // replace removes every occurrence of the prefix text, not only the leading one.
                SdkPreferences.instance.saveSettingKey(settingKey.replace("alfa_", ""))
            }
            settingKey.startsWith("beta_") -> {
                JsonSerializerHolder.environment = ResponseCode(1)
                SdkPreferences.instance.saveSettingKey(settingKey.replace("beta_", ""))
            }
            else -> {
                SdkPreferences.instance.saveSettingKey(settingKey)
            }
        }

        // Lifecycle callbacks are always registered. Monitoring starts immediately only when setup
        // received an activity, because otherwise the current one is not yet known. It starts after
        // the key is stored, so the first check of the session carries the key.
        val activity = setupOptions.activity
        if (activity != null) {
            val activityMonitor = getRecorder()
            activityMonitor.registerLifecycleCallbacks()
            activityMonitor.startMonitoring(activity)
        } else {
            getRecorder().registerLifecycleCallbacks()
        }

        // Reached only after every earlier step has finished.
        setupDone = true
    }


    // Logs a public warning on every call while setup has not completed.
    fun isSetupDone(): Boolean {
        if (!setupDone) Logger.warn(
            LogAspect.PUBLIC,
            "Smartlook",
            "Smartlook setup not called or failed! Did you call setup() with correct Smartlook api key?"
        )
        return setupDone
    }

    // Each code is XORed with FULL_TRACKING's code, the results are ORed together from 0, and the
    // result is XORed with FULL_TRACKING again. Trace: a list holding only FULL_TRACKING gives
    // (FULL xor FULL) = 0, the fold gives 0, and 0 xor FULL = FULL. An empty list also yields
    // FULL's code.
    fun setEventTrackingModes(eventTrackingMode: List<EventTrackingMode>) {
        val mode: Byte = (eventTrackingMode.map<EventTrackingMode, Byte> {
            (it.code.toInt() xor EventTrackingMode.FULL_TRACKING.code.toInt()).toByte()
        }.fold(0) { acc, code ->
            acc or code.toInt()
        } xor EventTrackingMode.FULL_TRACKING.code.toInt()).toByte()


        // The combined mode is stored as an Int, although it is computed as a Byte.
        ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)
            .edit().putInt("EVENT_TRACKING_MODE", mode.toInt()).apply()

        val sessionTracker = getSessionManager()
        val modesEvent = ModesEvent(
            EventTrackingMode.fromCode(mode),
            System.currentTimeMillis()
        )
        // The mode change is recorded only when a session exists, full tracking is enabled and the
        // session is not flushing. Otherwise it is saved to preferences only.
        val currentSession = sessionTracker.currentSession
        if (currentSession != null && sessionTracker.eventTracker.isEnabled(EventTrackingMode.FULL_TRACKING)) {
            if (!currentSession.isFlushing.get()) {
                currentSession.transitionEvents.add(modesEvent)
            }
        }
    }


    // A null option stays null and is not parsed. Parsing and validation are left to
    // RenderingMode.fromCode and setRenderingMode.
    fun setRenderingModeByName(renderingMode: String, renderingModeOption: String?) {
        val parsedRenderingMode = RenderingMode.fromCode(renderingMode)
        val parsedRenderingModeOption =
            renderingModeOption?.let { RenderingModeOption.fromCode(it) }

        return setRenderingMode(parsedRenderingMode, parsedRenderingModeOption)
    }

    // Blocks wireframe for accounts whose options say they cannot switch modes. Otherwise it maps
    // the mode and option to a string code and saves it. An early return saves nothing and keeps
    // the previous mode.
    public fun setRenderingMode(
        renderingMode: RenderingMode?,
        renderingModeOption: RenderingModeOption?
    ) {
        //Rendering mode is valid only for NativeApp and React
        if (renderingMode == RenderingMode.WIREFRAME && "nativeapp" != "nativeapp" && "nativeapp" != "nativeappTest" && "nativeapp" != "react" && "nativeapp" != "reactLite") {
            Logger.warn(
                LogAspect.PUBLIC,
                "Smartlook",
                "setRenderingMethod(): Wireframe rendering mode only allowed on Native and React!"
            )

            return
        }

        //Rendering mode is allowed only for POWER
        val sdkOptions = SdkPreferences.instance.options
        // Missing SDK options (null) do not block wireframe. Only an explicit non-power
        // response does.
        if (sdkOptions?.canSwitchRenderingMode == false && renderingMode == RenderingMode.WIREFRAME) {
            Logger.warn(
                LogAspect.PUBLIC,
                "Smartlook",
                "setRenderingMethod(): Only POWER users can change rendering mode!"
            )
            return
        }


        var renderingModeCode: String? = null
        if (renderingMode != null) {
            when (renderingMode) {
                // For WIREFRAME, the BLUEPRINT option gives "blueprint", ICON_BLUEPRINT gives
                // "icon_blueprint", and any other option or no option gives "wireframe".
                RenderingMode.WIREFRAME -> {
                    if (renderingModeOption != null) {
                        when (renderingModeOption) {
                            RenderingModeOption.BLUEPRINT -> {
                                renderingModeCode = "blueprint"
                            }
                            RenderingModeOption.ICON_BLUEPRINT -> {
                                renderingModeCode = "icon_blueprint"
                            }
                            else -> {
                                renderingModeCode = "wireframe"
                            }
                        }
                    } else {
                        renderingModeCode = "wireframe"
                    }
                }
                else -> {
                    // A non-wireframe mode with an option is rejected. The code stays null, and
                    // null is still saved below.
                    if (renderingModeOption != null) {
                        Logger.warn(
                            LogAspect.PUBLIC, "Smartlook",
                            "setRenderingMethod(): Invalid combination of renderingMode and renderingModeOption!"
                        )
                    } else {
                        renderingModeCode = renderingMode.code
                    }
                }
            }
        } else {
            renderingModeCode = null
            Logger.warn(
                LogAspect.PUBLIC,
                "Smartlook",
                "setRenderingMethod(): You have entered invalid rendering method!"
            )
        }

        // A null code reaches SharedPreferences.putString, which treats null as removing the key.
        // Invalid input therefore clears the stored mode instead of keeping the old one.
        saveRenderingMode(renderingModeCode)
    }

    // Writes first and then builds the event from SdkPreferences.getInternalRenderingMode().
    // Because apply() updates memory at once, that read sees the value just written.
    fun saveRenderingMode(renderingMode: String?) {
        //save rendering mode to shared prefs
        ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)
            .edit().putString("INTERNAL_RENDERING_MODE", renderingMode).apply()

        //Attach rendering mode to the running session
        val sessionTracker = getSessionManager()
        val renderingModeEvent = ScreenViewEvent(
            SdkPreferences.getInternalRenderingMode(),
            System.currentTimeMillis()
        )
        val currentSession = sessionTracker.currentSession
        // As in setEventTrackingModes, the event is attached only to an existing, non-flushing
        // session with full tracking enabled. This one goes to scrollEvents.
        if (currentSession != null && sessionTracker.eventTracker.isEnabled(EventTrackingMode.FULL_TRACKING)) {
            if (!currentSession.isFlushing.get()) {
                currentSession.scrollEvents.add(renderingModeEvent)
            }
        }
    }


    public fun stopRecording() {
        // Stopping does nothing unless setup finished and a session is active.
        if (!isSetupDone() || !getSessionManager().isSessionActive()) {
            return
        }

        // Activity tracking is stopped and settling cleared before the session is stopped.
        // Resetting batchStartTime to 0 makes the next capture after resume not wait on the old
        // timestamp.
        recordingLazy.value.apply {
            // Resetting the activity count makes activity counting start from zero after a resume.
            activityCount = 0
            isStarted.set(false)
            stopTrackActivity()
            monitoringEnabled.set(false)
            sessionTracker.closeSession("recording stopped")
            captureHandler.batchStartTime.set(0L)
        }
    }

    // Turns monitoring back on even when no activity is known. A new session starts only if the
    // weakly held current activity is still alive and no session is active. Otherwise monitoring
    // waits for lifecycle callbacks.
    public fun resumeRecording()
    {
        if(!isSetupDone()) return

        val activityMonitor = recordingLazy.value

        activityMonitor.monitoringEnabled.set(true)

        val currentActivity : WeakReference<Activity>? = activityMonitor.currentActivity

        if (currentActivity != null) {
            val activity = currentActivity.get()

            if (activity != null) {
                if (!activityMonitor.sessionTracker.isSessionActive()) {
                    activityMonitor.startMonitoring(activity)
                }
            }
        }
    }

    // Returns quietly, apart from the isSetupDone warning, when setup has not completed. The last
    // argument passed to trackView is always true here.
    public fun trackView(name: String, viewType: ViewType, viewState: ViewState) {
        if (isSetupDone()){
            getSessionManager().trackView(name, viewType, viewState, true)
        }
    }

    fun trackViewByName(name: String, type: String?, state: String) {

        // A null type is passed to ViewType.fromString as an empty string.
        val viewType = ViewType.fromString(type ?: "")
        val viewState = ViewState.fromString(state)

        return trackView(name, viewType, viewState)
    }

    // Like trackView, this drops the event when setup has not completed.
    fun trackEvent(eventName: String, eventProperties: JSONObject) {
        if (isSetupDone()) getEventSender().trackEvent(eventName, eventProperties)
    }

    // Appends the time since the session start, in milliseconds, when checkTime is true and the
    // stored URL is non-empty. Example: start 1000 and now 1500 give "url?time=500". With no
    // current session, start is taken as -1, so diff is now + 1 and is still appended.
    public fun getSessionUrl(checkTime: Boolean): String? {
        val dashboardSessionUrl = SdkPreferences.getDashboardSessionUrl()
        val now = System.currentTimeMillis()
        val currentSession = getSessionManager().currentSession
        val diff = now - (currentSession?.start ?: -1L)


        // When the time is not appended, the stored URL is returned as it is, which may be null or
        // empty.
        return if (dashboardSessionUrl != null && dashboardSessionUrl.isNotEmpty() && diff > 0 && checkTime) {
            "$dashboardSessionUrl?time=$diff"
        } else {
            dashboardSessionUrl
        }
    }

    // These getters resolve their lazy fields, so the first call creates the object through
    // ServiceLocator.
    public fun getSessionManager(): SessionTracker = sessionManagerLazy.value

    public fun getEventSender(): EventConfig = eventSenderLazy.value

    public fun getScreenshotProvider(): VisitorStore = visitorStoreLazy.value

    public fun getStorage(): Identifier = identifierLazy.value

    public fun getRecorder(): ActivityMonitor = recordingLazy.value
}
