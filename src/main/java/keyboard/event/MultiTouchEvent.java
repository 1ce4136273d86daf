/*
 * Holds one snapshot of touch pointers, each a PointerTouch with integer x, y and id, together
 * with a time in milliseconds. toJson writes the list under "touches" through FormatKt.toJsonArray
 * and adds "time". The nested PARSER rebuilds the list from each array object's "x", "y" and "id".
 * Equality and hashing compare the list and the time.
 */
package keyboard.event;

import app.util.Strings;
import util.FormatKt;
import app.json.schema.JsonMapper;
import app.json.schema.JsonSerializable;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class MultiTouchEvent implements JsonSerializable {
    public static final Parser PARSER = new Parser(null);
    /**
     * The list is kept as passed, not copied, so later changes the caller makes to it show up in
     * toJson, equals and hashCode.
     */
    public List<PointerTouch> touches;
    public long time;

    public MultiTouchEvent(List<PointerTouch> touches, long time) {
        Intrinsics.checkNotNullParameter(touches, "touches");
        this.touches = touches;
        this.time = time;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("touches", FormatKt.toJsonArray(this.touches));
            obj.put("time", this.time);
            return obj;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Stamps the snapshot with the current wall-clock milliseconds, so two snapshots built within
     * the same millisecond carry equal times.
     */
    public MultiTouchEvent(List<PointerTouch> touches) {
        Intrinsics.checkNotNullParameter(touches, "touches");
        long currentTimeMillis = System.currentTimeMillis();
        Intrinsics.checkNotNullParameter(touches, "touches");
        this.touches = touches;
        this.time = currentTimeMillis;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof MultiTouchEvent) {
                MultiTouchEvent that = (MultiTouchEvent) other;
                // Compares with the list's equals, which for standard lists checks elements in
                // order, so the same pointers in a different order compare unequal.
                if (Intrinsics.areEqual(this.touches, that.touches) && this.time == that.time) {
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
        List<PointerTouch> touches = this.touches;
        int result = (touches != null ? touches.hashCode() : 0) * 31;
        // The list's hash is multiplied by 31 and Long.hashCode(time) is added to it.
        return Long.hashCode(this.time) + result;
    }

    @Override
    public String toString() {
        return Strings.startBuilder("Multitouch(touches=").append(this.touches).append(", time=").append(this.time).append(")").toString();
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Parser implements JsonMapper<MultiTouchEvent> {
        public Parser(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }

        @Override
        public MultiTouchEvent parse(JSONObject json) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            List<JSONObject> touchObjects = FormatKt.toJsonObjects(json.getJSONArray("touches"));
            // Presizes the list to the number of parsed objects. collectionSizeOrDefault falls
            // back to 10 only for an Iterable whose size is unknown.
            ArrayList<PointerTouch> touches = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(touchObjects, 10));
            for (JSONObject object : touchObjects) {
                Intrinsics.checkNotNullParameter(object, "json");
                // The integers are passed in the order x, y, id. A single missing key aborts the
                // whole parse with a JSONException.
                touches.add(new PointerTouch(object.getInt("x"), object.getInt("y"), object.getInt("id")));
            }
            long time = json.getLong("time");
            return new MultiTouchEvent(touches, time);
        }
    }
}
