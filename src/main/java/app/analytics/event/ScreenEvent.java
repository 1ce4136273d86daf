/*
 * Screen event with a caller-chosen type and id that records the screen name and duration passed
 * in.
 */
package app.analytics.event;

import app.di.ServiceLocator;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ScreenEvent extends Event {

    public ScreenEvent(String eventId, String screenName, long duration, String eventType, JSONObject properties) {
        super("Screen", properties);
        Intrinsics.checkNotNullParameter(eventId, "id");
        Intrinsics.checkNotNullParameter(screenName, "screenName");
        Intrinsics.checkNotNullParameter(eventType, "type");
        this.setType(eventType);
        this.setId(eventId);
        this.screenName = screenName;
        // Unlike the base constructor, this does not special-case a session start of 0, so time
        // then equals the current epoch milliseconds.
        this.time = System.currentTimeMillis() - ServiceLocator.getSessionHandler().getSessionStartTime();
        // Duration is the argument as given, not the session-relative time computed above.
        this.duration = duration;
    }
}
