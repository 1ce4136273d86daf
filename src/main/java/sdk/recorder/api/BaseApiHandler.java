package sdk.recorder.api;

import api.model.CheckResponse;
import app.di.ServiceLocator;
import app.session.CachedSession;
import app.session.CachedSessionUploader;
import app.session.SessionInstance;
import app.session.SessionTracker;

/**
 * What both API handlers share: the live session tracker, the cached-session uploader, and the
 * check response of the session a call is made for.
 */
public abstract class BaseApiHandler {

	public SessionTracker getSessionTracker() {
		return ServiceLocator.getSessionHandler();
	}

	public CachedSessionUploader getCachedSessionUploader() {
		return ServiceLocator.getCachedSessionUploader();
	}

	// The cached session being uploaded, or else the current live session; null when it has none.
	public CheckResponse getCheckResponse(boolean cached) {
		if (cached) {
			CachedSession session = getCachedSessionUploader().cachedSession;
			return session != null ? session.checkResponse : null;
		}
		SessionInstance session = getSessionTracker().currentSession;
		return session != null ? session.checkResponse : null;
	}
}
