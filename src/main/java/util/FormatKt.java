package util;

import app.json.schema.JsonMapper;
import app.json.schema.JsonSerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between JSON values and plain objects.
 */
public final class FormatKt {

    /**
     * Content equality whatever the key order; two nulls are equal, null and an object are not.
     */
    public static boolean jsonEquals(JSONObject a, JSONObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.length() != b.length()) {
            return false;
        }
        Iterator<String> keys = a.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object x = a.opt(key);
            Object y = b.opt(key);
            boolean same = x instanceof JSONObject && y instanceof JSONObject
                    ? jsonEquals((JSONObject) x, (JSONObject) y)
                    : b.has(key) && String.valueOf(x).equals(String.valueOf(y));
            if (!same) {
                return false;
            }
        }
        return true;
    }

    // Serializable elements go in as their toJson(), anything else as it is.
    public static JSONArray toJsonArray(Collection<?> items) {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item instanceof JsonSerializable ? ((JsonSerializable) item).toJson() : item);
        }
        return array;
    }

    // A null array (JSONObject.names() of an empty object) gives an empty list.
    public static List<String> toStringList(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    public static List<JSONObject> toJsonObjects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    /**
     * Parses a response body with the mapper. A null, empty or unparsable body gives null, which
     * the callbacks count as a failure.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parse(JsonMapper mapper, String body) {
        if (body == null || body.length() == 0) {
            return null;
        }
        try {
            return (T) mapper.parse(new JSONObject(body));
        } catch (Exception e) {
            return null;
        }
    }
}
