package app.session.holder;

public final class ResetTask implements Runnable {

    public final SessionLifecycle session;

    @Override
    public final void run() {
        SessionLifecycle lifecycle = this.session;
        // Resets the duration to zero and clears the canceled flag, so the lifecycle can start
        // counting again.
        lifecycle.currentDuration = 0L;
        lifecycle.isCanceled = false;
    }

    public ResetTask(SessionLifecycle session_) {
        this.session = session_;
    }
}
