/*
 * Error-type event named ApplicationNotResponding whose value holds the start trace passed in; the
 * properties go to the base constructor.
 */
package app.analytics.event;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class AnrEvent extends Event {
    public AnrEvent(String startTrace, JSONObject properties) {
        super("ApplicationNotResponding", properties);
        Intrinsics.checkNotNullParameter(startTrace, "startTrace");
        this.setType("error");
        this.value = startTrace;
    }
}
