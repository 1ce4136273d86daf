/*
 * Implements KeyboardMonitor.Callback and keeps a reference to the ActivityMonitor, without adding
 * any methods of its own.
 */
package app.activity.tracking;

import keyboard.monitor.KeyboardMonitor;

public final class ViewEventListener implements KeyboardMonitor.Callback {

	public final ActivityMonitor tracker;

	public ViewEventListener(ActivityMonitor activityMonitor) {
		tracker = activityMonitor;
	}
}
