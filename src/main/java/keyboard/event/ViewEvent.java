package keyboard.event;

import app.json.schema.JsonSerializable;

import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A screen (activity or fragment) entered or left. The duration is -1 for a START and for an end
 * whose start was never seen; the id is shared with the analytics screen event.
 */
public final class ViewEvent implements JsonSerializable {
    public final long time;
    public final String name;
    public final ViewType type;
    public final ViewState state;
    public final long duration;
    public final String id;

    public ViewEvent(long time, String name, ViewType type, ViewState state, long duration, String id) {
        this.time = time;
        this.name = name;
        this.type = type;
        this.state = state;
        this.duration = duration;
        this.id = id;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("type", type != null ? type.getCode() : null);
        json.put("state", state != null ? state.getCode() : null);
        json.put("duration", duration);
        json.put("time", time);
        return json;
    }

    @Override
    public String toString() {
        return "ViewEvent(time=" + time + ", name=" + name + ", type=" + type + ", state=" + state
                + ", duration=" + duration + ", id=" + id + ")";
    }
}
