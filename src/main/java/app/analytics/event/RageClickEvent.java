/*
 * Rage-click event that takes its id, screen name and time from the record, replacing the random
 * id and the session-relative time set by the base constructor.
 */
package app.analytics.event;

import keyboard.event.ViewClassRecord;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class RageClickEvent extends Event {
    public RageClickEvent(ViewClassRecord rageClick, JSONObject properties) {
        super("RageClick", properties);
        Intrinsics.checkNotNullParameter(rageClick, "rageClick");
        this.setType("rage_click");
        this.setId(rageClick.recordId);
        this.screenName = rageClick.activityName;
        this.time = rageClick.timestamp;
    }
}
