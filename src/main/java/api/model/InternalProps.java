package api.model;

import org.json.JSONObject;

import app.json.schema.JsonSerializable;

/**
 * Internal properties sent with a check request. Nothing in the SDK sets any, so they serialize as an empty
 * object.
 */
public final class InternalProps implements JsonSerializable {

    @Override
    public JSONObject toJson() {
        // A new empty object on every call, so filling one request's object touches no other.
        return new JSONObject();
    }
}
