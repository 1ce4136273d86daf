/*
 * Accumulates per-frame rendering metrics into static counters in FrameMetricsStore as the
 * platform delivers them for each window. Each callback counts the frame, flags it as janky past
 * 17 ms, adds the total and per-stage durations in milliseconds, and records when the window last
 * reported.
 */
package rendering.frames;

import android.view.FrameMetrics;
import android.view.Window;

import java.util.WeakHashMap;

public final class FrameMetricsObserver implements Window.OnFrameMetricsAvailableListener {

	public static final FrameMetricsObserver INSTANCE = new FrameMetricsObserver();

	@Override
	public final void onFrameMetricsAvailable(Window window, FrameMetrics metrics, int dropCountSinceLastInvocation) {
		// Works on a copy, since the platform may reuse the metrics object it passes to the
		// listener.
		FrameMetrics frameMetrics = new FrameMetrics(metrics);
		FrameMetricsStore.frameCount++;
		// Converts nanoseconds to milliseconds: 20,000,000 ns becomes 20.0 ms, which counts as a
		// janky frame.
		float float_total_ms = (float) (frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION) * 1e-06);
		// slower than one frame at 60 Hz
		if (float_total_ms > 17.0F) {
			FrameMetricsStore.jankyFrameCount++;
		}
		FrameMetricsStore.totalDuration += float_total_ms;
		FrameMetricsStore.layoutMeasureDurationSum +=
				(float) (frameMetrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION) * 1e-06);
		FrameMetricsStore.drawDurationSum +=
				(float) (frameMetrics.getMetric(FrameMetrics.DRAW_DURATION) * 1e-06);
		FrameMetricsStore.commandIssueDurationSum +=
				(float) (frameMetrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION) * 1e-06);
		FrameMetricsStore.animationDurationSum +=
				(float) (frameMetrics.getMetric(FrameMetrics.ANIMATION_DURATION) * 1e-06);

		WeakHashMap<Window, Long> windowTimestampMap = FrameMetricsStore.windowTimestamps;
		// The timestamp map is only written when FrameMetricsStore holds one. Its weak keys let
		// windows that are no longer referenced drop out.
		if (windowTimestampMap != null) {
			long milliseconds = System.currentTimeMillis();
			windowTimestampMap.put(window, milliseconds);
		}
	}
}
