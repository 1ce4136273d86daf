package app.network.intercept;

import app.json.schema.JsonSerializable;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * An HTTP request the app made while a session recorded: where it went, how it ended and how long it
 * took.
 */
public final class InterceptedRequest implements JsonSerializable {
    public final String url;
    public final String method;
    public final int statusCode;
    public final long duration;
    public final long time;

    public InterceptedRequest(String url, String method, int statusCode, long duration, long time) {
        this.url = url;
        this.method = method;
        this.statusCode = statusCode;
        this.duration = duration;
        this.time = time;
    }

    /**
     * SneakyThrows lets a JSONException escape toJson() without a throws clause.
     */
    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // With org.json, putting a null url or method removes the key instead of writing a JSON
        // null.
        json.put("url", url);
        json.put("method", method);
        json.put("status_code", statusCode);
        json.put("duration", duration);
        json.put("time", time);
        return json;
    }
}
