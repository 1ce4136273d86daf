package app.view.visibility;

import app.json.schema.JsonMapper;
import app.json.schema.JsonSerializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the vid table: a session, the vid hash it was started under and, as secondaryHash,
 * the vid the server gave for that hash (null until known).
 */
public final class SessionToVidHash implements JsonSerializable {

    public static final Parser PARSER = new Parser();

    public String sessionKey;

    public String vidHash;

    public String secondaryHash;

    public SessionToVidHash(String sessionKey, String vidHash, String secondaryHash) {
        this.sessionKey = sessionKey;
        this.vidHash = vidHash;
        this.secondaryHash = secondaryHash;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("sessionKey", sessionKey);
            json.put("vidHash", vidHash);
            // org.json removes a key put with a null value, so a null field is left out of the row
            // rather than stored as JSON null.
            json.put("secondaryHash", secondaryHash);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Parser implements JsonMapper<SessionToVidHash> {

        @Override
        public SessionToVidHash parse(JSONObject json) {
            // optString with a null fallback turns a missing key back into null, matching how
            // toJson drops null fields.
            return new SessionToVidHash(json.optString("sessionKey", null), json.optString("vidHash", null),
                    json.optString("secondaryHash", null));
        }
    }
}
