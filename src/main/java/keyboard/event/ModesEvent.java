package keyboard.event;

import app.json.schema.JsonSerializable;
import app.view.visibility.TrackedItem;

import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;

import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A change of the event tracking modes; the state of the timeline is the list of modes.
 */
public final class ModesEvent extends TrackedItem implements JsonSerializable {
    public final List<EventTrackingMode> modes;
    public long time;

    public ModesEvent(List<EventTrackingMode> modes, long time) {
        this.modes = modes;
        this.time = time;
    }

    @Override
    public Object getKey() {
        return modes;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONArray names = new JSONArray();
        for (EventTrackingMode mode : modes) {
            names.put(mode.name());
        }
        JSONObject json = new JSONObject();
        json.put("modes", names);
        json.put("time", time);
        return json;
    }

    @Override
    public String toString() {
        return "ModesEvent(modes=" + modes + ", time=" + time + ")";
    }
}
