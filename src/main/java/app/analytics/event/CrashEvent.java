/*
 * Error-type event with an empty name that carries a crash stack trace as its value and the screen
 * where the crash happened as its screen name.
 */
package app.analytics.event;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class CrashEvent extends Event {
    public CrashEvent(String crashStackTrace, String screenName, JSONObject properties) {
        super("", properties);
        Intrinsics.checkNotNullParameter(crashStackTrace, "crashStackTrace");
        Intrinsics.checkNotNullParameter(screenName, "screenName");
        this.setType("error");
        this.screenName = screenName;
        this.value = crashStackTrace;
    }
}
