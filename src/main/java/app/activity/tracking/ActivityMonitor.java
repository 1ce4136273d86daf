package app.activity.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.di.ServiceLocator;
import app.overlay.ContextHolder;
import app.overlay.thread.NamedThreadFactory;
import app.session.SessionInstance;
import app.session.SessionTracker;

import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Follows the app's activities: it starts the session when the first one shows, hooks the windows
 * of every resumed activity, points the capture at the shown screen and closes the session a
 * moment after the last activity has stopped.
 */
public final class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * How long the app may stay without a started activity before the session is closed; a
     * configuration change or a switch between activities restarts one well within it.
     */
    public static final long APP_CLOSED_DELAY_MS = TimeUnit.SECONDS.toMillis(2L);

    /**
     * Real size of the display in pixels, in the current orientation.
     */
    public Point screenSize;

    /**
     * Number of started activities.
     */
    public int activityCount;

    /**
     * Set while an activity is monitored.
     */
    public final AtomicBoolean isStarted = new AtomicBoolean(false);

    /**
     * Whether activities may be monitored; cleared while recording is stopped.
     */
    public final AtomicBoolean monitoringEnabled = new AtomicBoolean(true);

    /**
     * When the last activity stopped (0 while any is started).
     */
    public final AtomicLong settleTimestamp = new AtomicLong(0L);

    /**
     * Held weakly so the monitor does not keep a finished activity from being collected.
     */
    public WeakReference<Activity> currentActivity;

    public OrientationChangeListener orientationListener;

    /**
     * Guarded by the object lock; registering twice would deliver every lifecycle event twice and
     * count every start twice.
     */
    private boolean callbacksRegistered;

    private ScheduledThreadPoolExecutor touchExecutor;

    private ScheduledFuture<?> appClosedFuture;

    public SessionTracker getSessionTracker() {
        return ServiceLocator.getSessionHandler();
    }

    public VideoCaptureHandler getCaptureHandler() {
        return ServiceLocator.getVideoCaptureHandler();
    }

    /**
     * The capture handler, which follows the shown screen.
     */
    public Object getViewTracker() {
        return getCaptureHandler();
    }

    /**
     * The object holding the time the app settled in the background.
     */
    public ActivityMonitor getScreenTracker() {
        return this;
    }

    /**
     * Registers for the lifecycle of every activity of the application, once.
     */
    public synchronized void registerLifecycleCallbacks() {
        Context context = ContextHolder.getAppContext();
        updateScreenSize(context);
        // When the app context is not an Application, nothing is registered and the flag stays
        // false, so a later call tries again.
        if (!callbacksRegistered && context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
            callbacksRegistered = true;
        }
    }

    /**
     * Starts monitoring the activity: a session is created if none is open, the activity's screen
     * is tracked, its windows get hooked and capture follows it.
     */
    public void startMonitoring(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        isStarted.set(true);
        settleTimestamp.set(0L);
        updateScreenSize(activity);
        SessionTracker sessionTracker = getSessionTracker();
        // Only a resume with no open session creates one; later resumes just point the open
        // session at the new activity.
        if (sessionTracker.currentSession == null) {
            SessionInstance session = new SessionInstance(false);
            session.start = System.currentTimeMillis();
            session.lastRecordTime = session.start;
            session.weakActivity = new WeakReference<>(activity);
            sessionTracker.currentSession = session;
            ServiceLocator.getVidHashStore().addSession(session.sessionName);
            ServiceLocator.getNetworkMonitor().registerCallback();
            ServiceLocator.getRecorderApiHandler().checkSettings(false, session.sessionName);
            // The new session's first record starts afresh: with the screen and batch clock left by
            // the closed session, a start soon after the close only renames that batch and never
            // captures.
            getCaptureHandler().currentScreenName.set("");
            getCaptureHandler().batchStartTime.set(0L);
        } else {
            sessionTracker.currentSession.weakActivity = new WeakReference<>(activity);
        }
        // The listener is replaced only when the activity changes, and the old one is switched off
        // first, so two listeners never run at once.
        if (orientationListener == null || orientationListener.activity != activity) {
            if (orientationListener != null) {
                orientationListener.disable();
            }
            orientationListener = new OrientationChangeListener(this, activity, activity);
            orientationListener.enable();
        }
        String screenName = activity.getClass().getSimpleName();
        sessionTracker.trackView(screenName, ViewType.ACTIVITY, ViewState.START, false);
        registerWindows(activity);
        VideoCaptureHandler captureHandler = getCaptureHandler();
        // A screen that is already being captured keeps its batch: starting it again would restart
        // the frame numbering in the same record and schedule a second capture task.
        if (captureHandler.captureRunning.get() && screenName.equals(captureHandler.currentScreenName.get())) {
            return;
        }
        captureHandler.screenName.set(screenName);
        captureHandler.startNewRecording(false);
    }

    /**
     * Hooks the windows of the activity (its own, dialogs, popups) once its views are laid out.
     */
    public void registerWindows(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.post(new WindowRegistrar(this, activity));
    }

    /**
     * Stops following activities: the orientation listener is switched off and a pending close is
     * dropped.
     */
    public void stopTrackActivity() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        cancelAppClosed();
    }

    /**
     * shutdown() still runs tasks already queued, and under the executor's default policy a
     * delayed close still fires; the next scheduleAppClosed builds a new executor.
     */
    public synchronized void shutdownTouchExecutor() {
        if (touchExecutor != null) {
            touchExecutor.shutdown();
            touchExecutor = null;
        }
        appClosedFuture = null;
    }

    private synchronized void scheduleAppClosed() {
        if (touchExecutor == null) {
            touchExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("touch"));
        }
        // Only one close is pending at a time: rescheduling drops the earlier one and restarts the
        // full delay.
        cancelAppClosed();
        appClosedFuture = touchExecutor.schedule(new AppClosedRunnable(this), APP_CLOSED_DELAY_MS,
                TimeUnit.MILLISECONDS);
    }

    private synchronized void cancelAppClosed() {
        if (appClosedFuture != null) {
            // cancel(false) lets a close that is already running finish.
            appClosedFuture.cancel(false);
            appClosedFuture = null;
        }
    }

    private void updateScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the previous size is kept; that is null before the first
        // update.
        if (windowManager == null) {
            return;
        }
        Point size = new Point();
        // getRealSize includes the system bars, so this is the whole display, not the app window.
        windowManager.getDefaultDisplay().getRealSize(size);
        screenSize = size;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Registered recursively, so fragments nested in fragments are tracked too; each
        // FragmentActivity gets its own callbacks object.
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager()
                    .registerFragmentLifecycleCallbacks(new FragmentCallbacks(this), true);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Android starts the next activity before it stops the previous one, so a switch counts 1,
        // 2, 1 and never reaches 0; a start also drops a close that is still pending.
        activityCount++;
        settleTimestamp.set(0L);
        cancelAppClosed();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Starts are counted even while monitoring is disabled, so the close logic still sees the
        // true count once it is enabled again.
        if (monitoringEnabled.get()) {
            startMonitoring(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        getSessionTracker().trackView(activity.getClass().getSimpleName(), ViewType.ACTIVITY, ViewState.STOP, false);
        // Floored at 0: an activity started before registration still reports its stop, and a
        // negative count would keep the next last stop from reaching 0.
        activityCount = Math.max(0, activityCount - 1);
        // A close is scheduled only on the last stop, while an activity was monitored and a
        // session is open; clearing isStarted keeps a second zero-count stop from scheduling
        // again.
        if (activityCount == 0 && isStarted.get() && getSessionTracker().currentSession != null) {
            settleTimestamp.set(System.currentTimeMillis());
            isStarted.set(false);
            scheduleAppClosed();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Tracks the fragments of an activity as screens while they are shown.
     */
    public static final class FragmentCallbacks extends FragmentManager.FragmentLifecycleCallbacks {

        public final ActivityMonitor tracker;

        public FragmentCallbacks(ActivityMonitor activityMonitor) {
            tracker = activityMonitor;
        }

        @Override
        public void onFragmentResumed(FragmentManager fragmentManager, Fragment fragment) {
            tracker.getSessionTracker().trackFragment(fragment, ViewState.START, false);
        }

        @Override
        public void onFragmentStopped(FragmentManager fragmentManager, Fragment fragment) {
            tracker.getSessionTracker().trackFragment(fragment, ViewState.STOP, false);
        }
    }
}
