package app.session.holder;

import android.util.Log;

import app.analytics.event.CrashEvent;
import app.di.ServiceLocator;
import app.overlay.ErrorLogger;
import app.session.SessionInstance;
import app.session.SessionTracker;
import app.tracking.EventConfig;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

/**
 * Records an uncaught exception as a crash event, closes the session with the reason "crash" (which
 * saves the record without making its video) and passes the exception on to the previous handler.
 */
public final class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public final CrashTracker crashTracker;

    public UncaughtExceptionHandler(CrashTracker crashTracker) {
        this.crashTracker = crashTracker;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Recording failures are caught and logged, so they never replace the original exception.
        try {
            SessionTracker sessionTracker = ServiceLocator.getSessionHandler();
            SessionInstance session = sessionTracker.currentSession;
            // A crash outside any screen is recorded with an empty screen name.
            String screenName = session != null && session.currentScreen != null ? session.currentScreen : "";
            EventConfig eventConfig = ServiceLocator.getEventConfig();
            eventConfig.addEvent(new CrashEvent(Log.getStackTraceString(throwable), screenName,
                    eventConfig.getCommonProperties()));
            if (session != null) {
                // The session is closed only when one is open; the crash event is added either
                // way.
                sessionTracker.closeSession("crash");
            }
        } catch (Throwable e) {
            ErrorLogger.logException(LogAspect.PRIVATE, "CrashTracking", e);
        } finally {
            // In finally, so the previous handler runs even when recording threw.
            Thread.UncaughtExceptionHandler previous = crashTracker.defaultUncaughtExceptionHandler;
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
