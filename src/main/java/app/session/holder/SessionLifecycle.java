package app.session.holder;

import android.os.Handler;
import android.os.Looper;

/**
 * Watchdog of the main thread. Every interval it posts a ResetTask to the main looper unless one is
 * still pending; when the main thread has not run it for a whole interval the app is not responding,
 * and the listener gets the main thread's stack, once per hang (ResetTask re-arms it).
 */
public final class SessionLifecycle extends Thread {

    /**
     * The time the main thread may stay blocked before it counts as not responding.
     */
    public static final long CHECK_INTERVAL_MS = 5000L;

    public final Listener listener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Must be true before start, or run returns at once. Clearing it ends the loop after the
     * current sleep.
     */
    public volatile boolean monitoring;
    /**
     * Time since the main thread last ran a ResetTask; 0 means it has.
     */
    public volatile long currentDuration;
    /**
     * Set once the current hang has been reported.
     */
    public volatile boolean isCanceled;

    public SessionLifecycle(Listener listener) {
        this.listener = listener;
        setName("anr-watchdog");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (monitoring && !isInterrupted()) {
            // A new ResetTask is posted only after the last one ran and reset the duration, so at
            // most one is pending.
            boolean post = currentDuration == 0L;
            // Counts up by one interval per round. Without a reset it reads 10000 after two
            // rounds.
            currentDuration += CHECK_INTERVAL_MS;
            if (post) {
                mainHandler.post(new ResetTask(this));
            }
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the watchdog for good.
                return;
            }
            // Still nonzero after a full sleep means the main thread did not run the ResetTask
            // during that interval.
            if (monitoring && currentDuration != 0L && !isCanceled) {
                // Set before the listener call, so a long hang is reported only once.
                isCanceled = true;
                listener.onAppNotResponding(mainThreadStackTrace());
            }
        }
    }

    private static String mainThreadStackTrace() {
        StringBuilder trace = new StringBuilder();
        // A snapshot of the main thread's stack taken from this thread, one line per frame.
        for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
            trace.append("\tat ").append(element).append('\n');
        }
        return trace.toString();
    }

    public interface Listener {
        void onAppNotResponding(String mainThreadStackTrace);
    }
}
