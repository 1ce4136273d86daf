package keyboard.event;

import app.json.schema.JsonSerializable;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A view's frame on screen in pixels, written as {"x","y","w","h"} (the keys KeyboardEvent.Parser
 * reads back).
 */
public final class ViewFrame implements JsonSerializable {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public ViewFrame(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("x", x);
        json.put("y", y);
        json.put("w", width);
        json.put("h", height);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ViewFrame)) {
            return false;
        }
        ViewFrame that = (ViewFrame) other;
        return x == that.x && y == that.y && width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }

    @Override
    public String toString() {
        return "ViewFrame(x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ")";
    }
}
