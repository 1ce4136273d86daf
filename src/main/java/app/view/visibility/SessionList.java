package app.view.visibility;

import app.json.schema.JsonMapper;
import app.json.schema.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session-to-vid table kept in the preferences.
 */
public final class SessionList implements JsonSerializable {

    public static final Parser PARSER = new Parser();

    public List<SessionToVidHash> sessions;

    public SessionList(List<SessionToVidHash> sessions) {
        this.sessions = sessions;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // A null list writes no "sessions" key, and the parser turns a missing key back into
            // null, so null and an empty list round-trip as different values.
            if (sessions != null) {
                JSONArray array = new JSONArray();
                for (SessionToVidHash session : sessions) {
                    array.put(session.toJson());
                }
                json.put("sessions", array);
            }
            return json;
        } catch (JSONException e) {
            // Rethrown unchecked because toJson declares no checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static final class Parser implements JsonMapper<SessionList> {

        @Override
        public SessionList parse(JSONObject json) throws JSONException {
            JSONArray array = json.optJSONArray("sessions");
            if (array == null) {
                // A missing or non-array "sessions" value gives a null list, not an empty one.
                return new SessionList(null);
            }
            List<SessionToVidHash> sessions = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws when an element is not an object, so one bad row fails the
                // whole parse.
                sessions.add(SessionToVidHash.PARSER.parse(array.getJSONObject(i)));
            }
            return new SessionList(sessions);
        }
    }
}
