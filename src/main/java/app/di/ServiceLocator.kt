package app.di

import app.activity.tracking.ActivityMonitor
import app.activity.tracking.VideoCaptureHandler
import app.http.client.Services
import app.identify.Identifier
import app.overlay.VidHashStore
import app.overlay.render.BlueprintScreenshotHandler
import app.overlay.render.NativeScreenshotHandler
import app.overlay.render.ViewBitmapCapture
import app.overlay.render.WireframeRenderer
import app.session.CachedSessionUploader
import app.session.SessionTracker
import app.session.holder.CrashTracker
import app.session.holder.SessionHolder
import app.session.network.NetworkMonitor
import app.tracking.EventConfig
import app.upload.api.UploadApiHandler
import app.visitor.VisitorStore
import core.http.HttpClient
import recording.sdk.visitor.segment.SegmentStore
import sdk.recorder.api.RecorderApiHandler

/**
 * The one place that creates and holds the SDK's services. Every service is created lazily on its first
 * use and shared afterwards. No service's constructor may call back into a getter that (directly or not)
 * needs the service being built: SessionTracker's fields read the event config and the visitor store,
 * CachedSessionUploader's field reads the session tracker; nothing reads them back while they are built.
 */
object ServiceLocator {

    /**
     * Kotlin's lazy() is synchronized by default, so concurrent first calls build one instance and
     * every caller gets that same one. A constructor that reaches its own getter again on the same
     * thread would run its initializer again and recurse until the stack overflows.
     */
    private val eventConfigLazy = lazy { EventConfig() }
    /**
     * SessionTracker's fields call getEventConfig() and getVisitorStore() while it is built, so
     * neither of those may ever need the session tracker.
     */
    private val sessionHandlerLazy = lazy { SessionTracker() }
    private val activityMonitorLazy = lazy { ActivityMonitor() }
    private val videoCaptureHandlerLazy = lazy { VideoCaptureHandler() }
    private val uploadApiHandlerLazy = lazy { UploadApiHandler() }
    private val recorderApiHandlerLazy = lazy { RecorderApiHandler() }
    /**
     * Built after the session tracker, which its field reads during construction.
     */
    private val cachedSessionUploaderLazy = lazy { CachedSessionUploader() }
    private val vidHashStoreLazy = lazy { VidHashStore() }
    private val visitorStoreLazy = lazy { VisitorStore() }
    private val networkMonitorLazy = lazy { NetworkMonitor() }
    private val crashTrackerLazy = lazy { CrashTracker() }
    private val sessionHolderLazy = lazy { SessionHolder() }
    private val identifierLazy = lazy { Identifier() }
    private val segmentStoreLazy = lazy { SegmentStore() }
    private val nativeScreenshotHandlerLazy = lazy { NativeScreenshotHandler() }
    /**
     * Two separate instances built with different flags: true for the icon handler below, false
     * here. Each getter always returns its own.
     */
    private val blueprintHandlerLazy = lazy { BlueprintScreenshotHandler(false) }
    private val iconBlueprintHandlerLazy = lazy { BlueprintScreenshotHandler(true) }
    private val wireframeHandlerLazy = lazy { WireframeRenderer() }
    private val noRenderingHandlerLazy = lazy { ViewBitmapCapture() }
    /**
     * The base URL is read on the first getHttpClient() call, not when ServiceLocator loads.
     */
    private val httpClientLazy = lazy { HttpClient(HttpClient.restBaseUrl()) }
    private val servicesLazy = lazy { Services() }

    @JvmStatic
    fun getEventConfig(): EventConfig = eventConfigLazy.value

    @JvmStatic
    fun getSessionHandler(): SessionTracker = sessionHandlerLazy.value

    @JvmStatic
    fun getActivityMonitor(): ActivityMonitor = activityMonitorLazy.value

    @JvmStatic
    fun getVideoCaptureHandler(): VideoCaptureHandler = videoCaptureHandlerLazy.value

    @JvmStatic
    fun getUploadApiHandler(): UploadApiHandler = uploadApiHandlerLazy.value

    @JvmStatic
    fun getRecorderApiHandler(): RecorderApiHandler = recorderApiHandlerLazy.value

    @JvmStatic
    fun getCachedSessionUploader(): CachedSessionUploader = cachedSessionUploaderLazy.value

    @JvmStatic
    fun getVidHashStore(): VidHashStore = vidHashStoreLazy.value

    @JvmStatic
    fun getVisitorStore(): VisitorStore = visitorStoreLazy.value

    @JvmStatic
    fun getNetworkMonitor(): NetworkMonitor = networkMonitorLazy.value

    @JvmStatic
    fun getCrashTracker(): CrashTracker = crashTrackerLazy.value

    @JvmStatic
    fun getSessionHolder(): SessionHolder = sessionHolderLazy.value

    @JvmStatic
    fun getIdentifier(): Identifier = identifierLazy.value

    @JvmStatic
    fun getSegmentStore(): SegmentStore = segmentStoreLazy.value

    @JvmStatic
    fun getNativeScreenshotHandler(): NativeScreenshotHandler = nativeScreenshotHandlerLazy.value

    @JvmStatic
    fun getBlueprintHandler(): BlueprintScreenshotHandler = blueprintHandlerLazy.value

    @JvmStatic
    fun getIconBlueprintHandler(): BlueprintScreenshotHandler = iconBlueprintHandlerLazy.value

    @JvmStatic
    fun getWireframeHandler(): WireframeRenderer = wireframeHandlerLazy.value

    @JvmStatic
    fun getNoRenderingHandler(): ViewBitmapCapture = noRenderingHandlerLazy.value

    @JvmStatic
    fun getHttpClient(): HttpClient = httpClientLazy.value

    @JvmStatic
    fun getServices(): Services = servicesLazy.value
}
