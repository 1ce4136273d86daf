/*
 * Records a keyboard transition as a type string, the keyboard's frame and a time in milliseconds.
 * toJson writes the keys "type", "frame" and "time", and the nested PARSER reads them back,
 * building the frame from the integer fields "x", "y", "w" and "h". Equality and hashing cover all
 * three fields, but getKey gives the TrackedItem base only the type.
 */
package keyboard.event;

import app.util.Strings;
import app.json.schema.JsonMapper;
import app.json.schema.JsonSerializable;
import app.view.visibility.TrackedItem;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class KeyboardEvent extends TrackedItem implements JsonSerializable {
    public static final Parser PARSER = new Parser(null);
    public String type;
    public ViewFrame viewFrame;
    /**
     * Milliseconds. The four-argument constructor can fill it from System.currentTimeMillis, and
     * setTime can overwrite it after construction.
     */
    public long time;

    public KeyboardEvent(String type, ViewFrame viewFrame, long time) {
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(viewFrame, "viewFrame");
        this.type = type;
        this.viewFrame = viewFrame;
        this.time = time;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("type", this.type);
            object.put("frame", this.viewFrame.toJson());
            object.put("time", this.time);
            return object;
        } catch (Throwable thrown) {
            // Any exception from put or from the frame's toJson, including a checked
            // JSONException, passes out unwrapped through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Only bit 4 of defaultsMask is read, so other bits have no effect. KeyboardLayoutListener
     * calls this with mask 4 and time 0, so its events get the clock time when they are built.
     */
    public KeyboardEvent(String type, ViewFrame viewFrame, long time, int defaultsMask) {
        // Bit 4 in defaultsMask selects the current time and ignores the time argument, as when building a
        // live event.
        long resolvedTime = (defaultsMask & 4) != 0 ? System.currentTimeMillis() : time;
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(viewFrame, "viewFrame");
        this.type = type;
        this.viewFrame = viewFrame;
        this.time = resolvedTime;
    }

    @Override
    public Object getKey() {
        // Two events of the same type give equal keys even when their frames and times differ.
        return this.type;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof KeyboardEvent) {
                KeyboardEvent that = (KeyboardEvent) other;
                // Times must match exactly, so the same transition recorded one millisecond apart
                // compares unequal.
                if (Intrinsics.areEqual(this.type, that.type) && Intrinsics.areEqual(this.viewFrame, that.viewFrame) && this.time == that.time) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String type = this.type;
        // Uses the usual 31-multiplier scheme, (typeHash * 31 + frameHash) * 31 +
        // Long.hashCode(time). The null branches give 0 for a public field that was set to null
        // after construction.
        int result = (type != null ? type.hashCode() : 0) * 31;
        ViewFrame viewFrame = this.viewFrame;
        result = (result + (viewFrame != null ? viewFrame.hashCode() : 0)) * 31;
        return Long.hashCode(this.time) + result;
    }

    @Override
    public String toString() {
        return Strings.startBuilder("KeyboardEvent(type=").append(this.type).append(", viewFrame=").append(this.viewFrame).append(", time=").append(this.time).append(")").toString();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception propagates unchanged. The
        // RuntimeException return type exists only so that callers can write throw.
        throw (T) thrown;
    }

    public static final class Parser implements JsonMapper<KeyboardEvent> {
        public Parser(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }

        @Override
        public KeyboardEvent parse(JSONObject json) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            // getString, getJSONObject, getInt and getLong each throw JSONException for a missing
            // or mistyped key, so no event is built from partial input.
            String type = json.getString("type");
            Intrinsics.checkNotNullExpressionValue(type, "json.getString(\"type\")");
            JSONObject frameJson = json.getJSONObject("frame");
            Intrinsics.checkNotNullExpressionValue(frameJson, "json.getJSONObject(\"frame\")");
            Intrinsics.checkNotNullParameter(frameJson, "json");
            ViewFrame viewFrame = new ViewFrame(frameJson.getInt("x"), frameJson.getInt("y"), frameJson.getInt("w"), frameJson.getInt("h"));
            long time = json.getLong("time");
            return new KeyboardEvent(type, viewFrame, time);
        }
    }
}
