/*
 * Turns raw angles from OrientationEventListener into a small orientation code and calls
 * onRotationChanged once per change of that code. Angles are bucketed into 0, 3 or 1, and the
 * result is kept only when it agrees with the system configuration's portrait or landscape value.
 * The last reported code is a static field, so every instance shares it.
 */
package app.activity.tracking;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.OrientationEventListener;

import kotlin.jvm.internal.Intrinsics;

public abstract class OrientationListener extends OrientationEventListener {

	/**
	 * Starts at 0, so a first reading of 0 reports no change.
	 */
	public static int lastOrientation;

	public OrientationListener(Context context) {
		super(context);
	}

	@Override
	public void onOrientationChanged(int orientation) {
		Integer sensorOrientation;
		// Negative values, such as the platform's unknown-orientation value, are ignored.
		if (orientation >= 0) {
			// Buckets: 0–45, 136–225 and above 315 give 0, 46–135 gives 3 and 226–315 gives 1. For
			// example, 90 gives 3, 270 gives 1 and 180 gives 0.
			if (orientation < 0 || 45 < orientation) {
				if (46 > orientation || 135 < orientation) {
					if (136 > orientation || 225 < orientation) {
						if (226 > orientation || 315 < orientation) {
							sensorOrientation = 0;
						} else {
							sensorOrientation = 1;
						}
					} else {
						sensorOrientation = 0;
					}
				} else {
					sensorOrientation = 3;
				}
			} else {
				sensorOrientation = 0;
			}

			if (Intrinsics.areEqual("nativeapp", "nativeapp")) {
				Resources system = Resources.getSystem();
				int ori = system.getConfiguration().orientation;
				Integer configOrientation;
				// Portrait maps to 0 and landscape to 1. Any other configuration leaves the value
				// null, which discards the sensor reading below.
				if (ori != Configuration.ORIENTATION_PORTRAIT) {
					if (ori != Configuration.ORIENTATION_LANDSCAPE) {
						configOrientation = null;
					} else {
						configOrientation = 1;
					}
				} else {
					configOrientation = 0;
				}

				// keep the sensor value only when it agrees with the configured orientation
				if ((sensorOrientation == null || sensorOrientation.intValue() != 0 || configOrientation == null || configOrientation.intValue() != 0)
						&& ((sensorOrientation == null || sensorOrientation.intValue() != 3) && (sensorOrientation == null || sensorOrientation.intValue() != 1)
						|| configOrientation == null || configOrientation.intValue() != 1)) {
					sensorOrientation = null;
				}
			}

			// The callback receives the old value before lastOrientation is overwritten.
			if (sensorOrientation != null && sensorOrientation.intValue() != lastOrientation) {
				onRotationChanged(lastOrientation, sensorOrientation);
				lastOrientation = sensorOrientation;
			}
		}
	}

	public abstract void onRotationChanged(int lastOrientation, int orientation);
}
