package app.capture;

/**
 * Time spent encoding record videos and the number of videos encoded, since the app started.
 */
public final class VideoRenderStats {

    public static volatile long renderDuration;

    public static volatile int renderCount;

    private VideoRenderStats() {
    }

    /**
     * Synchronized so concurrent adds never lose an update to either field.
     */
    public static synchronized void add(long duration) {
        renderDuration += duration;
        renderCount++;
    }
}
