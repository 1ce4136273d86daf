package keyboard.event;

import app.json.schema.JsonSerializable;
import app.overlay.RandomStrings;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A detected gesture ("PAN", "LONG_PRESS", "DOUBLE_TAP", "PINCH", "ROTATION") at a screen point,
 * with the frame of the view under it. Fields a type does not use stay 0.
 */
public final class GestureEvent implements JsonSerializable {
    public final String id;
    public final String type;
    public final FloatPoint location;
    public final ViewFrame frame;
    public final int taps;
    public final float velocity;
    public final FloatPoint velocityVector;
    public final float scale;
    public final float initRotation;
    public final float rotation;
    public final long time;

    public GestureEvent(String type, FloatPoint location, ViewFrame frame, int taps, float velocity,
                        FloatPoint velocityVector, float scale, float initRotation, float rotation) {
        // Each event gets its own random 10-character id when constructed.
        this.id = RandomStrings.randomString(10);
        this.type = type;
        this.location = location;
        this.frame = frame;
        this.taps = taps;
        this.velocity = velocity;
        this.velocityVector = velocityVector;
        this.scale = scale;
        this.initRotation = initRotation;
        this.rotation = rotation;
        // Stamped when the object is built, not when the gesture began, so build it as soon as the
        // gesture is detected.
        this.time = System.currentTimeMillis();
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("type", type);
        // A null point makes pointJson return null, and putting null removes the key, so the field
        // is left out.
        json.put("location", pointJson(location));
        // A missing frame is likewise left out rather than written as JSON null.
        json.put("frame", frame != null ? frame.toJson() : null);
        json.put("taps", taps);
        json.put("velocity", velocity);
        json.put("velocity_vector", pointJson(velocityVector));
        json.put("scale", scale);
        json.put("init_rotation", initRotation);
        json.put("rotation", rotation);
        json.put("time", time);
        return json;
    }

    // {"x","y"}, the keys FloatPoint.Parser reads back.
    @SneakyThrows
    private static JSONObject pointJson(FloatPoint point) {
        // Null in gives null out, which callers rely on to omit the key.
        if (point == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("x", point.x);
        json.put("y", point.y);
        return json;
    }

    @Override
    public String toString() {
        // Leaves out velocity, scale and rotation; toJson carries the full set.
        return "GestureEvent(id=" + id + ", type=" + type + ", location=" + location + ", frame=" + frame
                + ", taps=" + taps + ", time=" + time + ")";
    }
}
