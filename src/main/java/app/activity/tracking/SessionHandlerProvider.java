/*
 * Shared zero-argument function returning the SessionTracker held by ServiceLocator.
 * VideoCaptureHandler wraps it in a Lazy and reads sessions and recording state through it.
 */
package app.activity.tracking;

import app.di.ServiceLocator;
import app.session.SessionTracker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SessionHandlerProvider extends Lambda<SessionTracker> implements Function0<SessionTracker> {

    public static final SessionHandlerProvider INSTANCE = new SessionHandlerProvider();

    public SessionHandlerProvider() {
        super(0);
    }

    @Override
    public SessionTracker invoke() {
        return ServiceLocator.getSessionHandler();
    }
}
