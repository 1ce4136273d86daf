/*
 * Runs after a delay and calls finishSession("0") only if the tracker still has a current session
 * with nothing recorded yet.
 */
package sdk.recorder.api;

public final class FallbackRetryTask implements Runnable {
	public final RecorderApiHandler owner;

	public FallbackRetryTask(RecorderApiHandler owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		if (this.owner.getSessionTracker().currentSession != null && !this.owner.getSessionTracker().hasRecordedSessions()) {
			this.owner.getSessionTracker().finishSession("0");
		}

	}
}
