/*
 * Logs each multitouch action and the event's JSON, then stores the event in the current session
 * when one exists, user-interaction tracking passes its isEnabled check and the session is not
 * flushing.
 */
package app.activity.tracking;

import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import org.json.JSONException;

import app.session.SessionInstance;
import app.session.SessionTracker;
import keyboard.event.MultiTouchEvent;
import lib.sdk.core.internal.session.tracking.touch.EventListeners;
import app.overlay.Logger;

public final class MultitouchListener implements EventListeners.MultitouchEventListener {

	public final ActivityMonitor tracker;

	public MultitouchListener(ActivityMonitor activityMonitor) {
		tracker = activityMonitor;
	}

	public void onMultitouch(String action, MultiTouchEvent multitouch) {
		Logger.verbose(LogAspect.TOUCH_DETECTION, "MultitouchDetection", "action=[" + action + "]");

		String json;
		try {
			// toString(4) indents the JSON by four spaces for the verbose log. A JSONException is
			// rethrown unchecked, so it escapes onMultitouch and nothing is stored.
			json = multitouch.toJson().toString(4);
		} catch (JSONException e) {
			throw rethrow(e);
		}
		// A null string is logged as empty text.
		if (json == null) {
			json = "";
		}
		Logger.verbose(LogAspect.TOUCH_DETECTION, "MultitouchDetection", json);

		SessionTracker sessionTracker = tracker.getSessionTracker();
		if (sessionTracker.currentSession != null && sessionTracker.eventTracker.isEnabled(EventTrackingMode.IGNORE_USER_INTERACTION)) {
			SessionInstance sessionInstance = sessionTracker.currentSession;
			if (!sessionInstance.isFlushing.get()) {
				sessionInstance.multitouches.add(multitouch);
			}
		}
	}

	// Throws the checked exception unchanged, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
