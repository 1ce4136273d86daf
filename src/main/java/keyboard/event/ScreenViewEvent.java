package keyboard.event;

import app.json.schema.JsonSerializable;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A change of the rendering mode while a session records ("native", "wireframe", ...).
 */
public final class ScreenViewEvent implements JsonSerializable {
    public final String renderingMode;
    public final long time;

    public ScreenViewEvent(String renderingMode, long time) {
        this.renderingMode = renderingMode;
        this.time = time;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("rendering_mode", renderingMode);
        json.put("time", time);
        return json;
    }

    @Override
    public String toString() {
        return "ScreenViewEvent(renderingMode=" + renderingMode + ", time=" + time + ")";
    }
}
