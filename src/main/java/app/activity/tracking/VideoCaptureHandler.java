/*
 * Records a session as a sequence of JPEG frames and closes them off into numbered records.
 * startNewRecording runs on the save executor under lock and decides whether a screen change
 * starts a new batch. setupNewBatch then flushes the previous batch through
 * stopVideoCaptureAndCreateVideo, and captureVideoSequenceIfPossible schedules a repeating
 * FrameCaptureTask on the capture executor. Each frame is rendered by captureFrameAndStoreIt into
 * a file named after frameIndex, and addFrameEntry logs its timing. Closing a batch writes the
 * record JSON, then increments the session's recordCounter, and writes the frame-list config under
 * recordCounter minus one, the index the record was saved under.
 */
package app.activity.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.Window;

import api.model.CheckResponse;
import app.analytics.event.Event;
import app.capture.SessionEventSender;
import app.capture.VideoRenderStats;
import app.json.holder.JsonSerializerHolder;
import app.json.schema.JsonMapper;
import app.json.schema.JsonName;
import app.json.schema.JsonSerializable;
import app.session.network.connection.ConnectionEvent;
import app.di.ServiceLocator;
import app.network.intercept.InterceptedRequest;
import app.overlay.ContextHolder;
import app.overlay.FileUtil;
import app.overlay.Logger;
import app.overlay.SdkPreferences;
import app.overlay.render.BlueprintScreenshotHandler;
import app.overlay.render.NativeScreenshotHandler;
import app.overlay.render.ViewBitmapCapture;
import app.overlay.render.ViewCapturer;
import app.overlay.render.WireframeRenderer;
import app.overlay.thread.NamedThreadFactory;
import app.sensitive.view.VideoSize;
import app.sensitive.view.SensitiveViewScanner;
import app.session.SessionInstance;
import app.session.SessionTracker;
import app.tracking.EventConfig;
import app.upload.api.UploadApiHandler;
import app.view.visibility.Size;
import app.view.visibility.TimelineUtil;
import keyboard.event.FocusEvent;
import keyboard.event.GestureEvent;
import keyboard.event.KeyboardEvent;
import keyboard.event.ModesEvent;
import keyboard.event.MultiTouchEvent;
import keyboard.event.OrientationRecord;
import keyboard.event.ScreenViewEvent;
import keyboard.event.SessionRecordData;
import keyboard.event.ViewClassRecord;
import keyboard.event.ViewEvent;
import recording.sdk.BuildConfig;
import rendering.frames.FrameMetricsStore;
import rendering.frames.FrameStats;
import sdk.recorder.core.internal.session.video.capture.CaptureSettings;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.FormatKt;

@SuppressLint("DefaultLocale")
public final class VideoCaptureHandler {

    /**
     * Two minutes, that is 120000 ms.
     */
    public static final long MAX_BATCH_DURATION_MS = TimeUnit.MINUTES.toMillis(2L);

    /**
     * Each collaborator is resolved through ServiceLocator on the first getValue() and then cached
     * by its Lazy; videoSaver instead builds its own SessionEventSender once.
     */
    public final Lazy eventConfig = LazyKt.lazy(TrackingHandlerProvider.INSTANCE);
    public final Lazy uploadApiHandler = LazyKt.lazy(AnalyticsProvider.INSTANCE);
    public final Lazy nativeScreenshotHandler = LazyKt.lazy(NativeScreenshotProvider.INSTANCE);
    public final Lazy sessionHandler = LazyKt.lazy(SessionHandlerProvider.INSTANCE);
    public final Lazy activityMonitor = LazyKt.lazy(DeviceInfoProvider.INSTANCE);
    public final Lazy videoSaver = LazyKt.lazy(VideoSaverProvider.INSTANCE);
    /**
     * Stored video dimensions; a zero in either one makes captureFrameAndStoreIt store the size it
     * computes.
     */
    public int videoHeight;
    public int videoWidth;

    /**
     * Upper bound for frame size, refreshed from SensitiveViewScanner each time a capture sequence
     * starts and filled in by captureFrameAndStoreIt if still null.
     */
    public VideoSize videoSize;
    /**
     * Runs the repeating frame-capture tasks; stopVideoCaptureAndCreateVideo shuts it down with
     * shutdownNow, and captureVideoSequenceIfPossible replaces it with a new two-thread pool when
     * it finds it shut down.
     */
    public ScheduledThreadPoolExecutor captureExecutor = new ScheduledThreadPoolExecutor(
            2, new NamedThreadFactory("vcapture"));
    /**
     * Runs the batch-switch work queued by startNewRecording; this class does not shut it down.
     */
    public ScheduledThreadPoolExecutor saveExecutor = new ScheduledThreadPoolExecutor(
            2, new NamedThreadFactory("vsave"));

    /**
     * Screen name of the batch being recorded; the empty string means no batch has been named yet,
     * and setupNewBatch then skips flushing.
     */
    public AtomicReference<String> currentScreenName = new AtomicReference<>("");

    /**
     * Blocks a second capture task from being scheduled: it is set when a task is scheduled and
     * cleared whenever a batch is set up or stopped.
     */
    public final AtomicBoolean captureRunning = new AtomicBoolean(false);
    /**
     * Index of the next frame; it names the JPEG file and its FrameEntry, and it restarts at 0
     * with each batch.
     */
    public AtomicInteger frameIndex = new AtomicInteger(0);
    /**
     * Wall-clock start of the current batch in ms; 0 means none has started, which
     * startNewRecording treats as the first call.
     */
    public AtomicLong batchStartTime = new AtomicLong(0L);

    /**
     * Timing of the frames saved in the current batch; the list is swapped for a new one rather
     * than cleared, so a copy taken earlier stays intact.
     */
    public ArrayList<FrameEntry> frameEntries = new ArrayList<>();

    /**
     * Handles of the scheduled capture tasks, cancelled together when capture stops.
     */
    public ArrayList<Future<?>> captureFutures = new ArrayList<>();
    public AtomicInteger captureCount = new AtomicInteger(0);

    // Windows whose last frame is older than this are not drawn.
    public static final long RECENT_WINDOW_MS = TimeUnit.SECONDS.toMillis(3L);

    public AtomicLong lastSeenTime = new AtomicLong(0L);

    public final AtomicInteger batchCounter = new AtomicInteger(0);

    public String pendingScreenName = "";
    /**
     * screenName holds the screen most recently requested; startNewRecording reads it and moves it
     * into currentScreenName.
     */
    public AtomicReference<String> screenName = new AtomicReference<>(pendingScreenName);

    /**
     * Held by the task that startNewRecording queues, so batch switches run one at a time.
     */
    public final Object lock = new Object();

    /**
     * Ends the current batch once it has run longer than the allowed record duration. The
     * maxRecordDuration option is used only when it lies within BuildConfig's min and max bounds;
     * otherwise, or when no options are stored, the default applies. The value is compared
     * directly with the milliseconds elapsed since batchStartTime. While batchStartTime is still
     * 0, the elapsed time equals the full current epoch time, so a new recording is forced.
     */
    public static final void checkBatchExpired(VideoCaptureHandler handler) {

        CheckResponse.SDKOptions options = SdkPreferences.instance.getOptions();

        Long duration;

        if (options != null) {
            duration = (long) options.maxRecordDuration;
        } else {
            duration = null;
        }

        if (duration != null) {
            if (duration < BuildConfig.minRecordDuration || duration > BuildConfig.maxRecordDuration) {
                duration = BuildConfig.defaultRecordDuration;
            }
        } else {
            duration = BuildConfig.defaultRecordDuration;
        }

        if (System.currentTimeMillis() - handler.batchStartTime.get() > duration) {
            handler.startNewRecording(true);
        }
    }

    /**
     * Renders the given view roots into one JPEG for the current frame index. The file sits under
     * the session name and the session's recordCounter and is named frameIndex plus .jpg, matching
     * the FrameEntry that addFrameEntry creates for the same index. It throws when the rendering
     * mode is unknown or when no view roots are given. frameIndex is not advanced here.
     */
    public static final void captureFrameAndStoreIt(VideoCaptureHandler handler,
            List<NativeScreenshotHandler.ViewRoot> viewRoots, boolean[] rootViewsToDraw) throws Exception {
        String sessionName = handler.getSessionHandler().getSessionName();
        int recordOrder = handler.getSessionHandler().currentSession.recordCounter;
        int frameNumber = handler.frameIndex.get();
        File file = FileUtil.videoImagesFile(false, true, sessionName, String.valueOf(recordOrder), frameNumber + ".jpg");
        LogAspect aspect = LogAspect.PRIVATE;
        String pathMessage = String.format("captureFrameAndStoreIt(): path=[%s]", file.getPath());
        Logger.debug(aspect, "VideoCaptureHandler", pathMessage);
        // Rotation in degrees; 90 and 270 swap width and height in the ratio below and also
        // trigger a final bitmap rotation.
        int rotation = handler.getSessionHandler().getRotation();
        if (handler.videoSize == null) {
            handler.videoSize = SensitiveViewScanner.getMaxVideoSize();
        }

        // Size of the area covered by all view roots
        int maxRight = Integer.MIN_VALUE;
        int maxBottom = Integer.MIN_VALUE;
        for (NativeScreenshotHandler.ViewRoot viewRoot : viewRoots) {
            Rect rect = viewRoot.rect;
            int right = rect.right;
            if (right > maxRight) {
                maxRight = right;
            }
            int bottom = rect.bottom;
            if (bottom > maxBottom) {
                maxBottom = bottom;
            }
        }
        // The extent is measured from the origin, so roots at (0,0,1080,2200) and
        // (0,2200,1080,2340) give 1080x2340. With no roots both values stay Integer.MIN_VALUE, and
        // the empty check further down throws before rendering.
        Size rootsSize = new Size(maxRight, maxBottom);
        VideoSize maxSize = handler.videoSize;
        // Ratio of the frame as rendered: width over height for 0 and 180, height over width for
        // 90 and 270. A 1080x2340 layout gives about 0.4615, or about 2.1667 when rotated.
        float aspectRatio = (float) (rotation != 90 && rotation != 270 ? rootsSize.width : rootsSize.height)
                / (rotation != 90 && rotation != 270 ? rootsSize.height : rootsSize.width);
        int width = maxSize.width;
        float maxWidth = width;
        int height = maxSize.height;
        float maxHeight = height;
        // Fits the ratio inside the maximum size by shrinking one side. Example: a 720x1280
        // maximum has ratio 0.5625, which is wider than 0.4615, so width becomes (int)(1280 *
        // 0.4615) = 590 and height stays 1280.
        if (maxWidth / maxHeight > aspectRatio) {
            width = (int) (maxHeight * aspectRatio);
        } else {
            height = (int) (maxWidth / aspectRatio);
        }
        // Odd sides are bumped to even first, which changes the alignment result below: 591
        // becomes 592 and stays 592, while 591 alone would round down to 576.
        if (width % 2 == 1) {
            width++;
        }
        if (height % 2 == 1) {
            height++;
        }
        // Align both dimensions to a multiple of 16
        int alignedWidth = width - width % 16;
        int alignedHeight = height - height % 16;
        // Alignment rounds down, so 590x1280 becomes 576x1280; this aligned size is what the
        // renderer receives and what gets stored.
        VideoSize optimalSize = new VideoSize(alignedWidth, alignedHeight);
        // Only the first frame after a reset persists the size as SDK_VIDEO_SIZE; later frames in
        // the session reuse the same stored value. A tick without view roots has no size to store.
        if ((handler.videoHeight == 0 || handler.videoWidth == 0) && !viewRoots.isEmpty()) {
            handler.videoWidth = alignedWidth;
            handler.videoHeight = alignedHeight;
            // The size is stored as JSON in the SDK preference file; apply() commits the change
            // asynchronously.
            SharedPreferences sharedPreferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("SDK_VIDEO_SIZE", JsonSerializerHolder.getConfigReader().toJson(optimalSize)).apply();
        }
        // Start time for the performance log below, which covers renderer selection and rendering.
        long startTime = System.currentTimeMillis();
        String renderingMode = SdkPreferences.getInternalRenderingMode();
        SharedPreferences sharedPreferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
        // Recording settings may be absent; only an explicit sensitive=true forces the
        // no-rendering handler.
        CheckResponse.RecordingSettings settings = JsonSerializerHolder.getConfigReader().fromJson(
                sharedPreferences.getString("SDK_RECORDING_SETTINGS", ""), CheckResponse.RecordingSettings.class);
        boolean renderingDisabled = Objects.equals(settings != null ? settings.sensitive : null, Boolean.TRUE);
        ViewCapturer screenshotHandler;
        // Chooses the renderer. no_rendering or sensitive settings use the no-rendering handler;
        // native, blueprint, icon_blueprint and wireframe map to their own handlers. Any other
        // mode throws, so no frame is written.
        if (!Objects.equals(renderingMode, "no_rendering") && !renderingDisabled) {
            if (Objects.equals(renderingMode, "native")) {
                screenshotHandler = ServiceLocator.getNativeScreenshotHandler();
            } else if (Objects.equals(renderingMode, "blueprint")) {
                screenshotHandler = ServiceLocator.getBlueprintHandler();
            } else if (Objects.equals(renderingMode, "icon_blueprint")) {
                screenshotHandler = ServiceLocator.getIconBlueprintHandler();
            } else {
                if (!Objects.equals(renderingMode, "wireframe")) {
                    throw new Exception("Cannot obtain screenshot handler for \"" + renderingMode
                            + "\" rendering mode");
                }
                screenshotHandler = ServiceLocator.getWireframeHandler();
            }
        } else {
            screenshotHandler = ServiceLocator.getNoRenderingHandler();
        }
        List<WeakReference<View>> blacklistedViews = handler.getSessionHandler().blacklistedViews;
        List<WeakReference<View>> whitelistedViews = handler.getSessionHandler().whitelistedViews;
        SessionTracker sessionTracker = handler.getSessionHandler();
        // The blacklisted classes are copied into a new list, so the renderer gets a snapshot of
        // the tracker's list.
        ArrayList blacklistedClasses = new ArrayList<>(sessionTracker.blacklistedClasses);
        if (viewRoots.isEmpty()) {
            throw new Exception("View roots cannot be empty!");
        }
        // The shared capturing flag is raised only while rendering runs; the catch lowers it
        // before rethrowing, so a failed render does not leave it set.
        AtomicBoolean capturing = ViewCapturer.capturing;
        capturing.set(true);
        Bitmap bitmap;
        try {
            bitmap = screenshotHandler.renderViewRoots(viewRoots, rootsSize, optimalSize, rootViewsToDraw, blacklistedViews,
                    whitelistedViews, blacklistedClasses);
        } catch (Throwable e) {
            ViewCapturer.capturing.set(false);
            throw e;
        }
        capturing.set(false);
        Logger.info(LogAspect.VIDEO_CAPTURE, "VideoCaptureHandler",
                "[PERFORMANCE] Frame capture took: " + (System.currentTimeMillis() - startTime));
        // Only 90 and 270 rotate the rendered bitmap by that angle, with filtering; all other
        // rotations, including 180, are saved as rendered.
        if (rotation == 90 || rotation == 270) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        // Written at JPEG quality 100 to the path built above, replacing any file of the same
        // name.
        FileOutputStream stream = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        stream.flush();
        stream.close();
    }

    /**
     * Returns one flag per window, in the same order, telling the renderer whether to draw it. A
     * window is drawn when it is null, when no frame timestamp is recorded for it, or when its
     * last frame is less than RECENT_WINDOW_MS old. A window whose last frame was 5000 ms ago is
     * skipped; one at 2000 ms ago is drawn.
     */
    public static final boolean[] getRootViewsToDraw(VideoCaptureHandler handler, List<Window> windows) {
        long currentTimeMillis = System.currentTimeMillis();
        ArrayList<Boolean> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(windows, 10));
        for (Window window : windows) {
            Long lastFrameTime = null;
            if (window != null) {
                WeakHashMap<Window, Long> lastFrameTimes = FrameMetricsStore.windowTimestamps;
                if (lastFrameTimes != null) {
                    lastFrameTime = lastFrameTimes.get(window);
                }
            }
            result.add(Boolean.valueOf(lastFrameTime == null
                    || currentTimeMillis - lastFrameTime.longValue() < RECENT_WINDOW_MS));
        }
        return CollectionsKt.toBooleanArray(result);
    }

    /**
     * Records the timing of the frame at the current index, then advances frameIndex. The first
     * entry of a batch measures from batchStartTime; later entries measure from the previous
     * entry's generalTime. A batch started at 10000 with frames at 10200 and 10450 gets durations
     * 200 and 250, which become the per-file lines of the config written when the batch closes.
     */
    public static final void addFrameEntry(VideoCaptureHandler handler) {
        long currentTimeMillis = System.currentTimeMillis();
        ArrayList<FrameEntry> entries = handler.frameEntries;
        if (entries.isEmpty()) {
            entries.add(new FrameEntry(handler.frameIndex.get(), currentTimeMillis - handler.batchStartTime.get(),
                    currentTimeMillis));
        } else {
            entries.add(new FrameEntry(handler.frameIndex.get(),
                    currentTimeMillis - entries.get(CollectionsKt.getLastIndex(entries)).generalTime,
                    currentTimeMillis));
        }
        handler.frameIndex.incrementAndGet();
    }

    /**
     * True only when the build flavors include nativeapp, the device runs API 24 or later, and
     * ADAPTIVE_FRAMERATE_ENABLED is not set to false; an absent preference counts as enabled.
     */
    public static final boolean isAdaptiveFrameRateEnabled(VideoCaptureHandler handler) {
        boolean nativeApp = false;
        Iterator iterator = BuildConfig.flavors.iterator();
        while (iterator.hasNext()) {
            if (Objects.equals("nativeapp", (String) iterator.next())) {
                nativeApp = true;
                break;
            }
        }
        if (nativeApp && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SharedPreferences sharedPreferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
            if (sharedPreferences.getBoolean("ADAPTIVE_FRAMERATE_ENABLED", true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets capture state for a batch under newScreenName. The previous batch is closed and
     * handed off for video creation only when a screen was already being recorded and either its
     * name differs or forceNewBatch is set; with an empty current name nothing is flushed. The
     * flush happens before frameEntries is replaced, because stopVideoCaptureAndCreateVideo reads
     * those entries to write the frame list.
     */
    public final void setupNewBatch(String newScreenName, boolean forceNewBatch) {
        LogAspect aspect = LogAspect.VIDEO_CAPTURE;
        Logger.debug(aspect, "VideoCaptureHandler",
                "setupNewBatch(): screenName=[" + newScreenName + "] forceNewBatch=[" + forceNewBatch + "]");
        // Cleared so that the following captureVideoSequenceIfPossible call can schedule a new
        // task.
        captureRunning.set(false);
        long currentTimeMillis = System.currentTimeMillis();
        frameIndex.set(0);
        batchStartTime.set(currentTimeMillis);
        if (!Objects.equals(currentScreenName.get(), "") && !currentScreenName.get().equals(newScreenName)
                || forceNewBatch && !Objects.equals(currentScreenName.get(), "")) {
            Logger.debug(aspect, "VideoCaptureHandler", "setupNewBatch(): stop video capture and create video");
            String sessionName = getSessionHandler().getSessionName();
            stopVideoCaptureAndCreateVideo(false, sessionName, false);
        }
        SessionInstance currentSession = getSessionHandler().currentSession;
        // videoStart is stamped only while it is 0. stopVideoCaptureAndCreateVideo resets it to 0
        // after each non-final record, so the stamp marks the first batch of a record.
        if (currentSession != null && currentSession.videoStart == 0L) {
            currentSession.videoStart = currentTimeMillis;
        }
        frameEntries = new ArrayList<>();
        currentScreenName.set(newScreenName);
    }

    /**
     * Stops frame capture and, when the session has record data, turns everything gathered since
     * the last record into one saved record. isFinal skips the event flush and marks the session
     * as closing instead of resetting its lists. handleCrash still writes all files but skips
     * asking SessionEventSender to build the video.
     */
    public final void stopVideoCaptureAndCreateVideo(boolean handleCrash, String sessionKey, boolean isFinal) {
        LogAspect aspect = LogAspect.VIDEO_CAPTURE;
        String startMessage = String.format(
                "stopVideoCaptureAndCreateVideo(): handleCrash=[%b] sessionKey=[%s] isFinal=[%b]",
                Boolean.valueOf(handleCrash), sessionKey, Boolean.valueOf(isFinal));
        Logger.debug(aspect, "VideoCaptureHandler", startMessage);
        Logger.debug(aspect, "VideoCaptureHandler", "cancelVideoCapture()");
        // Capture stops first, so no task writes frames while the record is assembled;
        // captureVideoSequenceIfPossible rebuilds the executor later.
        if (!captureExecutor.isShutdown()) {
            captureExecutor.shutdownNow();
            for (Future<?> future : captureFutures) {
                future.cancel(true);
            }
            captureCount.set(0);
            captureFutures = new ArrayList<>();
        }
        captureRunning.set(false);
        frameIndex.set(0);
        batchStartTime.set(System.currentTimeMillis());
        if (getSessionHandler().getSession(sessionKey).hasRecordData()) {
            if (!isFinal) {
                ((EventConfig) eventConfig.getValue()).flushEvents(isFinal, handleCrash, sessionKey);
            }
            Logger.debug(LogAspect.VIDEO_CAPTURE, "VideoCaptureHandler",
                    "stopVideoCaptureAndCreateVideo(): going to save record");
            SessionInstance session = getSessionHandler().getSession(sessionKey);
            Point screenSize = ((ActivityMonitor) activityMonitor.getValue()).screenSize;
            float screenWidth = screenSize != null ? screenSize.x : 0.0F;
            float screenHeight = screenSize != null ? screenSize.y : 0.0F;
            // isFlushing stays set while the session's event lists are gathered into the record.
            session.isFlushing.set(true);
            VideoSize recordVideoSize = SdkPreferences.getVideoSize();
            if (recordVideoSize == null) {
                recordVideoSize = new VideoSize(-1, -1);
            }
            ArrayList<ScreenViewEvent> screenViewEvents = session.scrollEvents;
            ArrayList<ViewEvent> viewEvents = session.activeViews;
            ArrayList<MultiTouchEvent> multiTouchEvents = session.multitouches;
            ArrayList<GestureEvent> gestures = session.gestures;
            ArrayList<KeyboardEvent> keyboardEvents = session.keyboardEvents;
            ArrayList<FocusEvent> focusEvents = session.selectors;
            ArrayList<InterceptedRequest> interceptedRequests = session.interceptedRequests;
            ArrayList<ConnectionEvent> connectionEvents = session.connectionEvents;
            ArrayList<OrientationRecord> orientations = session.orientationEvents;
            ArrayList<ModesEvent> modes = session.transitionEvents;
            ArrayList<ViewClassRecord> interactionEvents = session.rageClicks;
            EventConfig trackingHandler = ServiceLocator.getEventConfig();
            String recordSessionKey = session.sessionName;
            int recordOrder = session.recordCounter;
            Logger.debug(LogAspect.PRIVATE, "TrackingHandler",
                    "getWholeSessionEventsStack(): sessionKey=[" + recordSessionKey + "] recordOrder=[" + recordOrder + "]");
            // Custom events come from the record's analytics file plus the events still pending in
            // the tracking handler. The file is deleted once read, and only entries with type
            // custom are kept.
            ArrayList<Event> pendingEvents = trackingHandler.getPendingEvents();
            File eventsFile = FileUtil.analyticsFile(true, false, recordSessionKey, String.valueOf(recordOrder));
            ArrayList<Event> storedEvents = FileUtil.loadAnalyticsEvents(eventsFile);
            FileUtil.deleteFile(eventsFile);
            storedEvents.addAll(pendingEvents);
            ArrayList<Event> customEvents = new ArrayList<>();
            for (Event event : storedEvents) {
                if (Objects.equals(event.type, "custom")) {
                    customEvents.add(event);
                }
            }
            long recordStartTime = session.lastRecordTime;
            // recordDuration runs from the previous record's end (lastRecordTime) until now.
            long recordDuration = System.currentTimeMillis() - session.lastRecordTime;
            long videoStartTime = session.videoStart;
            int videoWidth = recordVideoSize.width;
            int videoHeight = recordVideoSize.height;
            long renderDuration = VideoRenderStats.renderDuration;
            int renderCount = VideoRenderStats.renderCount;
            SessionRecordData recordData = new SessionRecordData(screenViewEvents, viewEvents, multiTouchEvents,
                    gestures, keyboardEvents, focusEvents, interceptedRequests, connectionEvents, orientations, modes,
                    interactionEvents, customEvents, recordStartTime, recordDuration, videoStartTime,
                    screenWidth, screenHeight, videoWidth, videoHeight, renderDuration, renderCount);
            session.isFlushing.set(false);
            LogAspect privateAspect = LogAspect.PRIVATE;
            // The averages divide the global sums by the frame count as floats, so a count of 0
            // gives NaN or infinity rather than an exception. The globals are zeroed right after,
            // so each record reports only its own frames; 200 frames with 10 janky give 5.0
            // percent.
            int frameCount = FrameMetricsStore.frameCount;
            int slowFrameCount = FrameMetricsStore.jankyFrameCount;
            float frameCountValue = frameCount;
            float averageTotal = FrameMetricsStore.totalDuration / frameCountValue;
            float averageLayoutMeasure = FrameMetricsStore.layoutMeasureDurationSum / frameCountValue;
            float averageDraw = FrameMetricsStore.drawDurationSum / frameCountValue;
            float averageCommandIssue = FrameMetricsStore.commandIssueDurationSum / frameCountValue;
            float averageAnimation = FrameMetricsStore.animationDurationSum / frameCountValue;
            FrameStats frameStats = new FrameStats(frameCount, slowFrameCount,
                    slowFrameCount / frameCountValue * 100.0F, averageTotal, averageLayoutMeasure, averageDraw,
                    averageCommandIssue, averageAnimation);
            FrameMetricsStore.frameCount = 0;
            FrameMetricsStore.jankyFrameCount = 0;
            FrameMetricsStore.totalDuration = 0.0F;
            FrameMetricsStore.layoutMeasureDurationSum = 0.0F;
            FrameMetricsStore.drawDurationSum = 0.0F;
            FrameMetricsStore.commandIssueDurationSum = 0.0F;
            FrameMetricsStore.animationDurationSum = 0.0F;
            Logger.debug(privateAspect, "SessionFrameMetrics", frameStats.toString());
            String savedSessionKey = session.sessionName;
            int savedRecordOrder = session.recordCounter;
            // The record JSON is saved under the current recordCounter, which is then incremented;
            // later steps use recordCounter minus 1 to reach the same record.
            File recordFile = FileUtil.sessionTextFile(true, savedSessionKey, String.valueOf(savedRecordOrder));
            String serialized = recordData.toJson().toString();
            FileUtil.writeFile(serialized, recordFile);
            Logger.debug(privateAspect, "d", String.format("Saving session to path=[%s]", recordFile.getPath()));
            Logger.debug(privateAspect, "d", "Serialized data:\n" + serialized);
            session.recordCounter++;
            if (isFinal) {
                session.isClosing = true;
            } else {
                // For a continuing session the active screen is closed, the start time moves to
                // now, and the per-record lists are replaced. Keyboard, connection, orientation
                // and transition events are instead passed through TimelineUtil.trimToStart with
                // the new start time.
                if (session.currentScreen != null) {
                    session.closeActiveScreen();
                }
                session.lastRecordTime = System.currentTimeMillis();
                session.videoStart = 0L;
                session.gestures = new ArrayList<>();
                session.activeViews = new ArrayList<>();
                session.multitouches = new ArrayList<>();
                session.selectors = new ArrayList<>();
                session.scrollEvents = new ArrayList<>();
                session.interceptedRequests = new ArrayList<>();
                session.rageClicks = new ArrayList<>();
                session.keyboardEvents = TimelineUtil.trimToStart(session.keyboardEvents, session.lastRecordTime);
                session.connectionEvents = TimelineUtil.trimToStart(session.connectionEvents, session.lastRecordTime);
                session.orientationEvents = TimelineUtil.trimToStart(session.orientationEvents, session.lastRecordTime);
                session.transitionEvents = TimelineUtil.trimToStart(session.transitionEvents, session.lastRecordTime);
            }
            Logger.debug(LogAspect.VIDEO_CAPTURE, "VideoCaptureHandler",
                    "stopVideoCaptureAndCreateVideo(): going to write configuration");
            ArrayList<FrameEntry> entries = this.frameEntries;
            // The entries are copied and the field is replaced, so frames logged after this point
            // belong to the next batch.
            ArrayList<FrameEntry> entriesCopy = new ArrayList<>(entries);
            this.frameEntries = new ArrayList<>();
            String config = "";
            for (FrameEntry entry : entriesCopy) {
                // Each entry becomes a fileName line and a duration line in seconds; 250 ms
                // becomes duration 0.25.
                String durationSeconds = String.valueOf((float) entry.duration / 1000);
                config = new StringBuilder().append(config).append("\nfileName '").append(entry.fileName)
                        .append("'\n").append("duration ").append(durationSeconds).append(" \n").toString();
            }
            SessionInstance cachedSession = getSessionHandler().getSession(sessionKey);
            int recordIndex = cachedSession.recordCounter - 1;
            // The text config goes next to the frame images, and the raw JSON of the same entries
            // goes into configRawFile, both under the record index just saved.
            FileUtil.writeFile(config, FileUtil.videoImagesFile(false, true, sessionKey, String.valueOf(recordIndex), "config.txt"));
            FileUtil.writeFile(JsonSerializerHolder.getConfigReader().toJson(entriesCopy),
                    FileUtil.configRawFile(true, sessionKey, recordIndex));
            // Video creation is requested only outside crash handling, for the record index just
            // saved.
            if (!handleCrash) {
                SessionEventSender sender = (SessionEventSender) videoSaver.getValue();
                SessionInstance savedSession = getSessionHandler().getSession(sessionKey);
                sender.createFramelistVideo(sessionKey, false, savedSession.recordCounter - 1);
            }
        } else {
            // Without record data, the session's video images directory is deleted instead of
            // saved.
            FileUtil.deleteFile(FileUtil.videoImagesFile(true, false, sessionKey));
        }
    }

    /**
     * Queues a batch switch on saveExecutor and returns at once. Under lock, the first call only
     * stamps batchStartTime and then sets up a batch. A later call that comes sooner than
     * BuildConfig.minBatchInterval after the batch start just renames the current batch and
     * returns, creating no new batch or capture task. Otherwise the old batch is closed and
     * capture restarts.
     */
    public final void startNewRecording(final boolean forceNewBatch) {
        saveExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                VideoCaptureHandler handler = VideoCaptureHandler.this;
                synchronized (handler.lock) {
                    LogAspect aspect = LogAspect.VIDEO_CAPTURE;
                    Logger.debug(aspect, "VideoCaptureHandler",
                            "startNewRecording(): currentRecordedScreen=[" + handler.currentScreenName.get()
                            + "] screenName=[" + handler.screenName.get() + "]");
                    if (handler.batchStartTime.get() == 0L) {
                        handler.batchStartTime.set(System.currentTimeMillis());
                    } else {
                        long elapsed = System.currentTimeMillis() - handler.batchStartTime.get();
                        // A batch started only moments ago keeps going under the new screen name
                        if (elapsed < BuildConfig.minBatchInterval) {
                            String name = handler.screenName.get();
                            Logger.debug(aspect, "VideoCaptureHandler", "keepSameBatch(): screenName=[" + name + "]");
                            handler.currentScreenName.set(name);
                            return;
                        }
                    }
                    handler.setupNewBatch(handler.screenName.get(), forceNewBatch);
                    handler.captureVideoSequenceIfPossible();
                }
            }
        });
    }

    /**
     * Schedules one repeating FrameCaptureTask when none is running and the session is recording;
     * otherwise it does nothing.
     */
    public final void captureVideoSequenceIfPossible() {
        Logger.debug(LogAspect.VIDEO_CAPTURE, "VideoCaptureHandler", "captureVideoSequenceIfPossible()");
        if (!captureRunning.get() && getSessionHandler().isRecording()) {
            captureRunning.set(true);
            if (this.captureExecutor.isShutdown()) {
                this.captureExecutor = new ScheduledThreadPoolExecutor(2, new NamedThreadFactory("vcapture"));
            }
            this.videoSize = SensitiveViewScanner.getMaxVideoSize();
            LogAspect aspect = LogAspect.PRIVATE;
            Logger.debug(aspect, "TAG", "Going to capture new sequence with videoSize: " + this.videoSize.width + 'x'
                    + this.videoSize.height + ']');
            captureCount.incrementAndGet();
            ArrayList<Future<?>> futures = captureFutures;
            ScheduledThreadPoolExecutor executor = this.captureExecutor;
            FrameCaptureTask task = new FrameCaptureTask(this);
            SharedPreferences sharedPreferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
            // The period is 1000 ms divided by the stored SDK_FRAME_RATE using integer division,
            // so 2 fps runs every 500 ms and 3 fps every 333 ms. A stored rate of 0 throws
            // ArithmeticException. The first run starts without delay.
            futures.add(executor.scheduleAtFixedRate(task, 0L, 1000L / sharedPreferences.getInt("SDK_FRAME_RATE", CaptureSettings.DEFAULT_FRAME_RATE),
                    TimeUnit.MILLISECONDS));
        }
    }

    /**
     * Each call goes through the Lazy, which resolves the tracker from ServiceLocator once and
     * then returns the cached value.
     */
    public final SessionTracker getSessionHandler() {
        return (SessionTracker) sessionHandler.getValue();
    }

    public final UploadApiHandler getUploadApiHandler() {
        return (UploadApiHandler) uploadApiHandler.getValue();
    }

    /**
     * Timing of one saved frame: the JPEG file name, the gap in ms since the previous frame or
     * batch start, and the wall-clock time it was logged. It is serialized with the three keys in
     * JSON_NAMES and read back by fromJsonArray or Deserializer.
     */
    public static final class FrameEntry implements JsonSerializable {

        public static final Deserializer DESERIALIZER = new Deserializer();
        public static final List<JsonName> JSON_NAMES = CollectionsKt.listOf(new JsonName[]{
                new JsonName("fileName", false), new JsonName("duration", false),
                new JsonName("generalTime", false)});

        public String fileName;
        public long duration;
        public long generalTime;

        public FrameEntry(String fileName, long duration, long generalTime) {
            this.fileName = fileName;
            this.duration = duration;
            this.generalTime = generalTime;
        }

        /**
         * Builds the file name the same way captureFrameAndStoreIt does, so index 7 maps to 7.jpg.
         */
        public FrameEntry(int frameNumber, long duration, long generalTime) {
            this(frameNumber + ".jpg", duration, generalTime);
        }

        /**
         * Parses an array of objects with fileName, duration and generalTime. A missing key or
         * wrong type throws JSONException from the org.json getters.
         */
        public static final List<FrameEntry> fromJsonArray(JSONArray json) throws JSONException {
            Iterable<JSONObject> objects = FormatKt.toJsonObjects(json);
            ArrayList<FrameEntry> list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(objects, 10));
            for (JSONObject object : objects) {
                String fileName = object.getString("fileName");
                list.add(new FrameEntry(fileName, object.getLong("duration"), object.getLong("generalTime")));
            }
            return list;
        }

        @Override
        public JSONObject toJson() {
            try {
                JSONObject object = new JSONObject();
                object.put("fileName", fileName);
                object.put("duration", duration);
                object.put("generalTime", generalTime);
                return object;
            } catch (Throwable thrown) {
                // Any failure from JSONObject.put surfaces unchanged instead of being wrapped.
                throw rethrow(thrown);
            }
        }

        // Rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        public static final class Deserializer implements JsonMapper<FrameEntry> {

            public Deserializer() {
            }

            @Override
            public FrameEntry parse(JSONObject json) throws JSONException {
                String fileName = json.getString("fileName");
                long duration = json.getLong("duration");
                long generalTime = json.getLong("generalTime");
                return new FrameEntry(fileName, duration, generalTime);
            }
        }
    }
}
