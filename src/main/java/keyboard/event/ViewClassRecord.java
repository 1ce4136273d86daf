package keyboard.event;

import app.json.schema.JsonSerializable;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * A rage click: its id, the activity it happened in, and its time in ms since the session start
 * (RageClickEvent takes that time over as the event time).
 */
public final class ViewClassRecord implements JsonSerializable {
    public final String recordId;
    public final long timestamp;
    public final String activityName;

    public ViewClassRecord(String recordId, long timestamp, String activityName) {
        this.recordId = recordId;
        this.timestamp = timestamp;
        this.activityName = activityName;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("id", recordId);
        json.put("activity_name", activityName);
        json.put("time", timestamp);
        return json;
    }

    @Override
    public String toString() {
        return "ViewClassRecord(recordId=" + recordId + ", timestamp=" + timestamp + ", activityName=" + activityName + ")";
    }
}
