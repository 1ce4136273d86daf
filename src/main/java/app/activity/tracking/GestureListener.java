/*
 * Receives gesture and rage-click callbacks, logs a formatted description of each, and adds them
 * to the current session of the monitor's SessionTracker. A callback is recorded only when a
 * session exists, the matching tracking mode passes the tracker's isEnabled check and the session
 * is not flushing. Rage clicks are also turned into a RageClickEvent through the EventConfig from
 * ServiceLocator, after a second isEnabled check on that config.
 */
package app.activity.tracking;

import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.util.Objects;

import app.di.ServiceLocator;
import app.session.SessionInstance;
import app.session.SessionTracker;
import app.tracking.EventConfig;
import app.analytics.event.RageClickEvent;
import keyboard.event.GestureEvent;
import keyboard.event.ViewClassRecord;
import lib.sdk.core.internal.session.tracking.touch.EventListeners;
import app.overlay.ErrorLogger;
import app.overlay.Logger;

public final class GestureListener implements EventListeners.GestureEventListener {

	public final ActivityMonitor tracker;

	public GestureListener(ActivityMonitor activityMonitor) {
		tracker = activityMonitor;
	}

	public void onGesture(GestureEvent gesture) {
		ErrorLogger errorLogger = ErrorLogger.INSTANCE;
		String message;
		// Each gesture type gets a log line with the fields it carries. Other types log a fixed
		// message, but they are still recorded below.
		switch (gesture.type) {
			// PAN also logs its velocity and the x and y of its velocity vector, each to two
			// decimals.
			case "PAN":
				message = String.format("id=[%s] type=[%s] location: %s frame: %s taps=[%d] velocity=[%.2f] velocityVector: %s",
						new Object[]{gesture.id, gesture.type, ErrorLogger.formatLocation(gesture.location), errorLogger.formatFrame(gesture.frame), gesture.taps, gesture.velocity, String.format("x=[%.2f] y=[%.2f]",
						new Object[]{Float.valueOf(gesture.velocityVector.x), Float.valueOf(gesture.velocityVector.y)}
				)});
				break;
			case "LONG_PRESS":
			// Both types share one format with no type-specific fields.
			case "DOUBLE_TAP":
				message = String.format("id=[%s] type=[%s] location: %s frame: %s taps=[%d]",
						new Object[]{gesture.id, gesture.type, ErrorLogger.formatLocation(gesture.location), errorLogger.formatFrame(gesture.frame), gesture.taps}
				);
				break;
			case "PINCH":
				message = String.format("id=[%s] type=[%s] location: %s frame: %s taps=[%d] scale=[%.2f]",
						new Object[]{gesture.id, gesture.type, ErrorLogger.formatLocation(gesture.location), errorLogger.formatFrame(gesture.frame), gesture.taps, gesture.scale}
				);
				break;
			case "ROTATION":
				message = String.format("id=[%s] type=[%s] location: %s frame: %s taps=[%d] initRotation=[%.2f] rotation=[%.2f]",
						new Object[]{gesture.id, gesture.type, ErrorLogger.formatLocation(gesture.location), errorLogger.formatFrame(gesture.frame), gesture.taps, gesture.initRotation, gesture.rotation}
				);
				break;
			default:
				message = "Unsupported gesture!";
				break;
		}
		Logger.debug(LogAspect.GESTURE_DETECTION, "GestureDetection", message);

		SessionTracker sessionTracker = tracker.getSessionTracker();
		// Without a session or with user-interaction tracking not passing the check, the gesture
		// is only logged.
		if (sessionTracker.currentSession != null && sessionTracker.eventTracker.isEnabled(EventTrackingMode.IGNORE_USER_INTERACTION)) {
			SessionInstance sessionInstance = sessionTracker.currentSession;
			if (!sessionInstance.isFlushing.get()) {
				sessionInstance.gestures.add(gesture);
			}
		}
	}

	public void onRageClick(ViewClassRecord rageClick) {
		LogAspect aspect = LogAspect.GESTURE_DETECTION;

		Logger.debug(
				aspect, "RageClick",
				String.format("Rage click id=[%s] time=[%s] activity=[%s]",
						new Object[]{rageClick.recordId, rageClick.timestamp, rageClick.activityName}
				)
		);

		SessionTracker sessionTracker = tracker.getSessionTracker();
		// The rage click is added to the session's rageClicks list first, so it stays there even
		// if building or adding the event below fails.
		if (sessionTracker.currentSession != null) {
			if (sessionTracker.eventTracker.isEnabled(EventTrackingMode.IGNORE_RAGE_CLICKS)) {
				SessionInstance sessionInstance = sessionTracker.currentSession;
				if (!sessionInstance.isFlushing.get()) {
					sessionInstance.rageClicks.add(rageClick);
					try {
						// A missing EventConfig ends in NullPointerException, which the catch
						// below logs instead of propagating.
						EventConfig eventTracker = ServiceLocator.getEventConfig();
						Objects.requireNonNull(eventTracker);
						if (eventTracker.isEnabled(EventTrackingMode.IGNORE_RAGE_CLICKS)) {
							RageClickEvent rageClickEvent = new RageClickEvent(rageClick, eventTracker.getCommonProperties());
							eventTracker.addEvent(rageClickEvent);
						}
					} catch (Exception exception) {
						// Errors are logged and swallowed, so a failed event never reaches the
						// gesture callback's caller.
						ErrorLogger.logException(LogAspect.PRIVATE, "d", exception);
					}
				}
			}
		}
	}
}
