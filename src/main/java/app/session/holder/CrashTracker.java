package app.session.holder;

import java.util.Arrays;
import java.util.List;

/**
 * Crash tracking state: the handler that was installed before ours, to pass crashes on to.
 */
public final class CrashTracker {

    /**
     * Entry classes of other crash reporters; when one of them is on the classpath, crash tracking
     * stays off unless it is forced.
     */
    public static final List<String> classNames = Arrays.asList(
            "com.google.firebase.crashlytics.FirebaseCrashlytics",
            "com.crashlytics.android.Crashlytics",
            "com.bugsnag.android.Bugsnag",
            "io.sentry.Sentry",
            "org.acra.ACRA"
    );

    /**
     * Null when no handler was installed before; then a crash is passed nowhere.
     */
    public Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
}
