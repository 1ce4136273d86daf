/*
 * Builds a PointF from raw coordinates, from a FloatPointData, from a MotionEvent's x and y, or,
 * through the shared PARSER, from a JSON object with numeric "x" and "y" keys.
 */
package keyboard.event;

import android.graphics.PointF;
import android.view.MotionEvent;

import app.json.schema.JsonMapper;
import app.session.gesture.FloatPointData;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class FloatPoint extends PointF {
    public static final Parser PARSER = new Parser(null);

    public FloatPoint(float x, float y) {
        super(x, y);
    }

    public FloatPoint(FloatPointData floatPoint) {
        super(floatPoint.x, floatPoint.y);
        Intrinsics.checkNotNullParameter(floatPoint, "floatPoint");
    }

    public FloatPoint(MotionEvent event) {
        // MotionEvent.getX and getY report the first pointer's position, relative to the view that
        // received the event.
        super(event.getX(), event.getY());
        Intrinsics.checkNotNullParameter(event, "event");
    }

    public static final class Parser implements JsonMapper<PointF> {
        public Parser(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }

        @Override
        public FloatPoint parse(JSONObject json) throws JSONException {
            Intrinsics.checkNotNullParameter(json, "json");
            // getDouble throws JSONException when a key is missing or not numeric, and the double
            // is narrowed to float.
            return new FloatPoint((float) json.getDouble("x"), (float) json.getDouble("y"));
        }
    }
}
