/*
 * Lazy initializer that supplies the HTTP services from the service locator; RecorderApiHandler
 * wraps its shared instance in a lazy value.
 */
package sdk.recorder.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.di.ServiceLocator;
import app.http.client.Services;

public final class RecorderApiProvider extends Lambda<Services> implements Function0<Services> {
	public static final RecorderApiProvider instance = new RecorderApiProvider();

	public RecorderApiProvider() {
		super(0);
	}

	@Override
	public Services invoke() {
		return ServiceLocator.getServices();
	}
}
