package keyboard.event;

import app.json.schema.JsonSerializable;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * One pointer of a multitouch event, written as {"x","y","id"} (the keys MultiTouchEvent.Parser
 * reads back).
 */
public final class PointerTouch implements JsonSerializable {
    public final int x;
    public final int y;
    public final int id;

    public PointerTouch(int x, int y, int id) {
        this.x = x;
        this.y = y;
        this.id = id;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("x", x);
        json.put("y", y);
        json.put("id", id);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PointerTouch)) {
            return false;
        }
        PointerTouch that = (PointerTouch) other;
        return x == that.x && y == that.y && id == that.id;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + id;
    }

    @Override
    public String toString() {
        return "PointerTouch(x=" + x + ", y=" + y + ", id=" + id + ")";
    }
}
