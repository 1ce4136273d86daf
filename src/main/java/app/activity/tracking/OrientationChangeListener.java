/*
 * Records orientation changes reported by OrientationListener into the current session. A change
 * is stored with the current time only when a session exists, the activity's requested orientation
 * is unspecified, sensor or full sensor, and the session is not flushing. TrackedItem.addUnique
 * performs the insert into orientationEvents.
 */
package app.activity.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import app.session.SessionInstance;
import app.session.SessionTracker;
import keyboard.event.OrientationRecord;
import app.overlay.Logger;
import app.view.visibility.TrackedItem;

public final class OrientationChangeListener extends OrientationListener {

	public final Activity activity;
	public final ActivityMonitor tracker;

	public OrientationChangeListener(ActivityMonitor activityMonitor, Activity activity, Context context) {
		super(context);
		tracker = activityMonitor;
		this.activity = activity;
	}

	@Override
	public void onRotationChanged(int lastOrientation, int orientation) {
		Logger.debug(
				LogAspect.ORIENTATION_CHANGES,
				"OrientationListener",
				"onChanged() called with: lastOrientation = [" +
						lastOrientation + "], orientation = [" + orientation + "]"
		);

		SessionTracker sessionTracker = tracker.getSessionTracker();
		SessionInstance sessionInstance = sessionTracker.currentSession;
		// Without a session the change is dropped, though OrientationListener still updates its
		// lastOrientation after this call, so the same change is not reported again.
		if (sessionInstance != null) {
			long currentTimeMillis = System.currentTimeMillis();

			// only when the activity's orientation is unspecified or follows the sensor
			if ((activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR || activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) && !sessionInstance.isFlushing.get()) {
				TrackedItem.addUnique(sessionInstance.orientationEvents, new OrientationRecord(currentTimeMillis, orientation));
			}
		}
	}
}
