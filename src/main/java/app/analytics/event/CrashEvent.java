package app.analytics.event;

import l.j.b.d_2;

import org.json.JSONObject;

public final class CrashEvent extends Event {
    public CrashEvent(String strackTrace, String screenName, JSONObject properties) {
        // Crash events carry an empty name; the stack trace goes into value and the screen into
        // screenName.
        super("", properties);
        d_2.d(strackTrace, "crashStackTrace");
        d_2.d(screenName, "screenName");
        this.setType("error");
        this.screenName = screenName;
        this.value = strackTrace;
    }
}
