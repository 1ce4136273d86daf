/*
 * Runnable that calls execute() on the given tracker each time it is run.
 */
package app.tracking;

public final class TrackingTask implements Runnable {
    public final EventConfig tracker;

    @Override
    public final void run() {
        this.tracker.execute();
    }

    public TrackingTask(EventConfig tracker) {
        super();
        this.tracker = tracker;
    }
}
