package app.analytics.event;

import app.core.ServiceLocator;

import l.j.b.d_2;

import org.json.JSONObject;

public final class ScreenEvent extends Event {

    public ScreenEvent(String eventId, String eventName, long time, String eventType, JSONObject properties) {
        super("Screen", properties);
        d_2.d(eventId, "id");
        d_2.d(eventName, "screenName");
        d_2.d(eventType, "type");
        this.setType(eventType);
        this.setId(eventId);
        this.screenName = eventName;
        // Unlike the base constructor, there is no guard for a zero session start, so time becomes
        // the raw current time then.
        this.time = System.currentTimeMillis() - ServiceLocator.INSTANCE.sessionHandler().startTimestamp();
        // Duration reuses the time argument, not the session-relative time computed above.
        this.duration = time;
    }
}
