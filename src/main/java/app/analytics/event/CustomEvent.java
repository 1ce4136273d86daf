/*
 * Custom-type event whose name, duration and properties come from the caller, with the reason
 * stored as its value.
 */
package app.analytics.event;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class CustomEvent extends Event {
    public CustomEvent(String eventName, long duration, JSONObject properties, String reason) {
        super(eventName, properties);
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.setType("custom");
        this.duration = duration;
        this.value = reason;
    }

    public CustomEvent(String eventName, long duration, JSONObject properties, String reason, int mask) {
        super(eventName, properties);
        // bit 8 of the mask selects the default, empty reason
        String actualReason = (mask & 8) != 0 ? "" : reason;
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(actualReason, "reason");
        this.setType("custom");
        // Replaces the base default of -1 with the caller's duration.
        this.duration = duration;
        this.value = actualReason;
    }
}
