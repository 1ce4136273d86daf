package app.analytics.event;

import l.j.b.d_2;

import org.json.JSONObject;

public final class AnrEvent extends Event {
    public AnrEvent(String startTrace, JSONObject properties) {
        // Reported as an error event whose value carries the start trace.
        super("ApplicationNotResponding", properties);
        d_2.d(startTrace, "startTrace");
        this.setType("error");
        this.value = startTrace;
    }
}
