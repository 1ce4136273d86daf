package sdk.recorder.api;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import sdk.recorder.core.internal.di.NetworkModule;
import app.http.client.Services;

/**
 * Supplies the shared network Services for the handler's lazy recorderApi field.
 */
public final class RecorderApiProvider extends Lambda implements Function0<Services> {
	public static final RecorderApiProvider instance = new RecorderApiProvider();

	public RecorderApiProvider() {
		super(0);
	}

	@Override
	public Services invoke() {
		NetworkModule module = NetworkModule.instance;

		return (Services) NetworkModule.services.getValue();
	}
}
