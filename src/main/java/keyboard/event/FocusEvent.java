package keyboard.event;

import app.json.schema.JsonSerializable;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * An interaction with an element of a screen (a "selector"): which element, its value, and how long
 * it lasted (-1 when not measured).
 */
public final class FocusEvent implements JsonSerializable {
    public final String id;
    public final String screenName;
    public final String element;
    public final String value;
    public final long duration;
    public final long time;

    public FocusEvent(String id, String screenName, String element, String value, long duration, long time) {
        this.id = id;
        this.screenName = screenName;
        this.element = element;
        this.value = value;
        this.duration = duration;
        this.time = time;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("screen_name", screenName);
        // org.json removes a key put with null, so a null element or value leaves that field out.
        json.put("element", element);
        json.put("value", value);
        // -1 is written as is when the duration was not measured.
        json.put("duration", duration);
        json.put("time", time);
        return json;
    }

    @Override
    public String toString() {
        return "FocusEvent(id=" + id + ", screenName=" + screenName + ", element=" + element + ", value=" + value
                + ", duration=" + duration + ", time=" + time + ")";
    }
}
