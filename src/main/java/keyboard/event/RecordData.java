package keyboard.event;

import app.json.schema.JsonSerializable;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Which record an upload carries and when it started and ended, sent as the "record_data" part;
 * the keys follow the record's own "session_start" and "session_duration".
 */
public final class RecordData implements JsonSerializable {
    public final String recordIndex;
    public final long sessionStart;
    public final long sessionDuration;

    public RecordData(String recordIndex, long sessionStart, long sessionDuration) {
        this.recordIndex = recordIndex;
        this.sessionStart = sessionStart;
        this.sessionDuration = sessionDuration;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("record_index", recordIndex);
        json.put("session_start", sessionStart);
        json.put("session_duration", sessionDuration);
        return json;
    }
}
