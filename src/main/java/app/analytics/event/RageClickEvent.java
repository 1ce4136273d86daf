package app.analytics.event;

import keyboard.event.ViewClassRecord;

import l.j.b.d_2;

import org.json.JSONObject;

public final class RageClickEvent extends Event {
    public RageClickEvent(ViewClassRecord rageClick, JSONObject properties) {
        super("RageClick", properties);
        d_2.d(rageClick, "rageClick");
        this.setType("rage_click");
        this.setId(rageClick.recordId);
        this.screenName = rageClick.activityName;
        // Time is taken from the rage click record, replacing the session-relative time set by the
        // base constructor.
        this.time = rageClick.timestamp;
    }
}
