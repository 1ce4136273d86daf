/*
 * Carries the payload that links a vid to an optional uid and a JSON object of properties, and
 * turns it into a JSONObject for sending. Only vid is checked for null when the object is built.
 */
package api.model;

import org.json.JSONObject;

import app.json.schema.JsonSerializable;

import kotlin.jvm.internal.Intrinsics;

public final class IdentifyRequest implements JsonSerializable {
    public final String vid;
    public final String uid;
    public final JSONObject props;

    public IdentifyRequest(String vid, String uid, JSONObject props) {
        Intrinsics.checkNotNullParameter(vid, "vid");
        this.vid = vid;
        this.uid = uid;
        this.props = props;
    }

    @Override
    public JSONObject toJson() {
        try {
            // A null uid or props makes JSONObject.put drop that name rather than write a JSON
            // null.
            return new JSONObject().put("vid", this.vid).put("uid", this.uid).put("props", this.props);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /* Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
