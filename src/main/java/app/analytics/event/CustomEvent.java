package app.analytics.event;

import l.j.b.d_2;

import org.json.JSONObject;

public final class CustomEvent extends Event {
    public CustomEvent(String eventName, long duration, JSONObject properties, String reason) {
        super(eventName, properties);
        d_2.d(eventName, "eventName");
        d_2.d(reason, "reason");
        this.setType("custom");
        this.duration = duration;
        this.value = reason;
    }

    /**
     * Mask-taking overload for default arguments; the reason argument is ignored when its bit is
     * set.
     */
    public CustomEvent(String eventName, long duration, JSONObject properties, String reason, int mask) {
        super(eventName, properties);
        // bit 8 of the mask selects the default, empty reason
        String actualReason = (mask & 8) != 0 ? "" : reason;
        d_2.d(eventName, "eventName");
        d_2.d(actualReason, "reason");
        this.setType("custom");
        this.duration = duration;
        this.value = actualReason;
    }
}
