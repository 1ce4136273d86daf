/*
 * A Runnable that, when run, zeroes the lifecycle's current duration and clears its canceled flag.
 */
package app.session.holder;

public final class ResetTask implements Runnable {

    public final SessionLifecycle lifecycle;

    @Override
    public final void run() {
        lifecycle.currentDuration = 0L;
        lifecycle.isCanceled = false;
    }

    public ResetTask(SessionLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }
}
