/*
 * Holds a recording width and height and converts them to and from JSON through the
 * JsonSerializable and JsonMapper contracts. toJson writes the two int fields, and Companion.parse
 * reads them back. Parse uses -1 for a missing or non-numeric value, the same value the
 * no-argument constructor sets.
 */
package app.sensitive.view;

import java.util.List;

import org.json.JSONObject;

import app.json.schema.JsonMapper;
import app.json.schema.JsonName;
import app.json.schema.JsonSerializable;

public final class VideoSize implements JsonSerializable {

    public static final Companion Companion;

    /**
     * Names the two JSON keys that toJson writes, in the same order.
     */
    public static final List<JsonName> fields;

    public int width;

    public int height;

    static {

        Companion = new Companion(null);

        fields = kotlin.collections.CollectionsKt.listOf(new JsonName[]{new JsonName("width", false), new JsonName("height", false)});
    }

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override // app.json.schema.JsonSerializable
    public JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("width", width);
            jsonObject.put("height", height);
            return jsonObject;
        } catch (Throwable thrown) {
            // Rethrows a JSONException, or anything else, unchanged without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Example: a size of 332 by 720 hashes to 332 * 31 + 720 = 11012.
        return (width * 31) + height;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (obj != null && (obj instanceof VideoSize)) {
            VideoSize videoSize = (VideoSize) obj;
            return videoSize.width == this.width && videoSize.height == this.height;
        }
        return false;
    }

    public VideoSize() {
        this(-1, -1);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion implements JsonMapper {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }

        @Override // app.json.schema.JsonMapper
        public VideoSize parse(JSONObject jSONObject) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jSONObject, "json");
            // optInt falls back to -1 when a key is absent or its value cannot be read as a
            // number, so a partial object gives a size with -1 in the missing field.
            return new VideoSize(jSONObject.optInt("width", -1), jSONObject.optInt("height", -1));
        }
    }
}
