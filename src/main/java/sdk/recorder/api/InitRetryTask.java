package sdk.recorder.api;

/**
 * Runs after the delay and asks init again for the same record of the live session, while that
 * session still has no recorded data.
 */
public final class InitRetryTask implements Runnable {
	public final RecorderApiHandler owner;
	public final String recordOrder;

	public InitRetryTask(RecorderApiHandler owner, String recordOrder) {
		this.owner = owner;
		this.recordOrder = recordOrder;
	}

	@Override
	public final void run() {
		if (this.owner.getSessionTracker().currentSession != null && !this.owner.getSessionTracker().hasRecordedSessions()) {
			this.owner.initSession(false, this.owner.getSessionTracker().getSessionName(), this.recordOrder);
		}
	}
}
