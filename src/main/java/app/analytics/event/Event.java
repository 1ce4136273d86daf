/*
 * Analytics event model. The two-argument constructor stamps a random id, the creation time, a
 * session-relative time and a background flag from the current session, and subclasses then set
 * type, value, screen and duration. toJson writes the fields under fixed keys, renaming screenName
 * to pageUrl and properties to props. EventDeserializer reads those same keys back into a new
 * Event built with the no-argument constructor. The session handler from the service locator must
 * be available whenever the two-argument constructor runs.
 */
package app.analytics.event;

import app.di.ServiceLocator;
import app.json.schema.JsonMapper;
import app.json.schema.JsonSerializable;
import app.session.SessionInstance;
import util.FormatKt;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kotlin.collections.CollectionsKt;

public class Event implements JsonSerializable {

    /**
     * Shared parser instance; the constructor argument is only a marker and is ignored.
     */
    public static final EventDeserializer parser = new EventDeserializer(null);

    public String name = "";

    public String id = "";

    /**
     * Serialized as pageUrl; stays null until a subclass or the parser sets it.
     */
    public String screenName;

    /**
     * The two-argument constructor sets an empty list; the no-argument constructor leaves it null.
     */
    public List<String> elements;

    public String value;

    /**
     * The two-argument constructor sets milliseconds since session start; some subclasses
     * overwrite it.
     */
    public long time;

    public long createdAt;

    /**
     * Stays -1 unless a subclass or the parser assigns a duration; written to JSON as-is.
     */
    public long duration = -1;

    public JSONObject properties;

    public JSONObject internalProps;

    public String type = "custom";

    public String sourceType = "mobile";

    /**
     * Leaves every field at its default; the parser uses it and then fills each field itself.
     */
    public Event() {
        super();
    }

    public final void setId(String id) {
        Intrinsics.checkNotNullParameter(id, "<set-?>");
        this.id = id;
    }

    public final void setType(String type) {
        Intrinsics.checkNotNullParameter(type, "<set-?>");
        this.type = type;
    }

    /**
     * When a value is null, JSONObject.put removes the key instead of writing it, so parsing then
     * gives empty strings for pageUrl and value and null for props and internalProps.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("id", id);
            json.put("pageUrl", screenName);
            json.put("elements", FormatKt.toJsonArray(elements));
            json.put("value", value);
            json.put("time", time);
            json.put("createdAt", createdAt);
            json.put("duration", duration);
            json.put("props", properties);
            json.put("internalProps", internalProps);
            json.put("type", type);
            json.put("sourceType", sourceType);

            return json;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        // Omits id, screenName, elements, value and sourceType.
        return "Event{" +
                "createdAt=" + createdAt +
                ", time=" + time +
                ", name='" + name + '\'' +
                ", properties=" + properties +
                ", internalProps=" + internalProps +
                ", type='" + type + '\'' +
                ", duration=" + duration +
                '}';
    }

    public Event(String name, JSONObject properties) {
        this();
        Intrinsics.checkNotNullParameter(name, "name");

        this.name = name;
        // random 10-character id
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_abcdefghijklmnopqrstuvwxyz";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        // Draws 10 characters from the 64-character alphabet; nextFloat is in [0,1), so the index
        // runs from 0 to 63.
        while (salt.length() < 10) {
            int index = (int) (rnd.nextFloat() * chars.length());
            salt.append(chars.charAt(index));
        }
        this.id = salt.toString();
        this.elements = new ArrayList<>();
        this.properties = properties;
        this.createdAt = System.currentTimeMillis();
        long sessionStart = ServiceLocator.getSessionHandler().getSessionStartTime();
        // A start time of 0 leaves time at 0 instead of the full epoch time; e.g. a start of 1000
        // and a current time of 4500 give 3500.
        this.time = sessionStart != 0L ? System.currentTimeMillis() - sessionStart : sessionStart;

        // Looks up the session by an empty key; with no session, isBackground is written as false.
        SessionInstance session = ServiceLocator.getSessionHandler().getSession("");
        try {
            JSONObject internalProps = new JSONObject();
            internalProps.put("isBackground", session == null ? false : session.isBackgroundSession);
            this.internalProps = internalProps;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class EventDeserializer implements JsonMapper<Event> {
        @Override
        public Event parse(JSONObject json) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            // getString, getLong and getJSONArray throw JSONException for a missing key, so name,
            // id, elements, time, createdAt, duration, type and sourceType are required, while
            // optString gives an empty string and optJSONObject gives null.
            String name = json.getString("name");
            Intrinsics.checkNotNullExpressionValue(name, "json.getString(\"name\")");
            String id = json.getString("id");
            Intrinsics.checkNotNullExpressionValue(id, "json.getString(\"id\")");
            String screenName = json.optString("pageUrl");
            Intrinsics.checkNotNullExpressionValue(screenName, "json.optString(\"pageUrl\")");
            List elementsString = FormatKt.toStringList(json.getJSONArray("elements"));
            String value = json.optString("value");
            long time = json.getLong("time");
            long createdAt = json.getLong("createdAt");
            long duration = json.getLong("duration");
            JSONObject properties = json.optJSONObject("props");
            JSONObject internalProps = json.optJSONObject("internalProps");
            String type = json.getString("type");
            Intrinsics.checkNotNullExpressionValue(type, "json.getString(\"type\")");
            String sourceType = json.getString("sourceType");
            Intrinsics.checkNotNullExpressionValue(sourceType, "json.getString(\"sourceType\")");

            Event event = new Event();
            event.name = name;
            event.id = id;
            event.screenName = screenName;
            event.elements = CollectionsKt.toMutableList(elementsString);
            event.value = value;
            event.time = time;
            event.createdAt = createdAt;
            event.duration = duration;
            event.properties = properties;
            event.internalProps = internalProps;
            event.type = type;
            event.sourceType = sourceType;
            return event;
        }

        public EventDeserializer(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }
    }

}
