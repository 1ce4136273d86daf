/*
 * Shared zero-argument function returning ServiceLocator's EventConfig. VideoCaptureHandler
 * resolves it lazily to flush pending events before saving a non-final record.
 */
package app.activity.tracking;

import app.di.ServiceLocator;
import app.tracking.EventConfig;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TrackingHandlerProvider extends Lambda<EventConfig> implements Function0<EventConfig> {

    public static final TrackingHandlerProvider INSTANCE = new TrackingHandlerProvider();

    public TrackingHandlerProvider() {
        super(0);
    }

    @Override
    public EventConfig invoke() {
        return ServiceLocator.getEventConfig();
    }
}
