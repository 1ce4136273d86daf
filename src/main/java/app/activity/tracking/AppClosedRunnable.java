/*
 * Runs the steps taken when the app is treated as closed, all through the shared ActivityMonitor:
 * it stores the current time in private shared preferences, stops the touch executor, closes the
 * current session with a reason and resets the screen tracker's settle timestamp to 0.
 */
package app.activity.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

import app.session.SessionTracker;
import app.overlay.ContextHolder;

public final class AppClosedRunnable implements Runnable {

	public final ActivityMonitor tracker;

	public AppClosedRunnable(ActivityMonitor activityMonitor) {
		tracker = activityMonitor;
	}

	@Override
	public final void run() {
		// Throws NullPointerException before any state changes if the monitor has no view tracker.
		Objects.requireNonNull(tracker.getViewTracker());
		long currentTimeMillis = System.currentTimeMillis();
		Context context = ContextHolder.getAppContext();
		SharedPreferences sharedPreferences = context.getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
		// apply() queues the write without blocking the calling thread.
		sharedPreferences.edit().putLong("LAST_APPLICATION_SETTLE_TIMESTAMP", currentTimeMillis).apply();
		tracker.shutdownTouchExecutor();
		SessionTracker sessionTracker = tracker.getSessionTracker();
		sessionTracker.closeSession("application closed");
		tracker.getScreenTracker().settleTimestamp.set(0L);
	}
}
