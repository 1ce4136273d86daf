package keyboard.event;

import app.json.schema.JsonSerializable;
import app.view.visibility.TrackedItem;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A change of the screen rotation, as a Surface.ROTATION_* value.
 */
public final class OrientationRecord extends TrackedItem implements JsonSerializable {
    public long time;
    public final int orientation;

    public OrientationRecord(long time, int orientation) {
        this.time = time;
        this.orientation = orientation;
    }

    @Override
    public Object getKey() {
        return orientation;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("orientation", orientation);
        json.put("time", time);
        return json;
    }

    @Override
    public String toString() {
        return "OrientationRecord(time=" + time + ", orientation=" + orientation + ")";
    }
}
