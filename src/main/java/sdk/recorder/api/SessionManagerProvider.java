/*
 * Lazy initializer returning the vid hash store from the service locator; RecorderApiHandler
 * resolves it on its first getVidHashStore() call.
 */
package sdk.recorder.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.di.ServiceLocator;
import app.overlay.VidHashStore;

public final class SessionManagerProvider extends Lambda<VidHashStore> implements Function0<VidHashStore> {
	public static final SessionManagerProvider instance = new SessionManagerProvider();

	public SessionManagerProvider() {
		super(0);
	}

	@Override
	public VidHashStore invoke() {
		return ServiceLocator.getVidHashStore();
	}
}
