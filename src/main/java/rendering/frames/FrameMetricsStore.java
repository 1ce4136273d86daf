package rendering.frames;

import android.view.Window;

import java.util.WeakHashMap;

/**
 * Frame metrics summed up by FrameMetricsObserver since the last record was saved, in milliseconds.
 * The sums hold, in order: total, layout/measure, draw, command issue and animation durations (see
 * FrameMetricsObserver).
 */
public final class FrameMetricsStore {
    public static int frameCount;
    public static int jankyFrameCount;
    public static float totalDuration;
    public static float layoutMeasureDurationSum;
    public static float drawDurationSum;
    public static float commandIssueDurationSum;
    public static float animationDurationSum;

    /**
     * Last time each window drew a frame.
     */
    public static WeakHashMap<Window, Long> windowTimestamps = new WeakHashMap<>();

    /**
     * The observer registered on each window, so a window is hooked once.
     */
    public static WeakHashMap<Window, Window.OnFrameMetricsAvailableListener> listeners = new WeakHashMap<>();

    private FrameMetricsStore() {
    }
}
