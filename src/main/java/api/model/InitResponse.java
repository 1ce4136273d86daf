/*
 * Holds the server's answer to an init call: the ok flag it gets from BaseResponse plus sid, rid
 * and playUrl, all nullable. The static parser builds an instance from a JSONObject, and toJson
 * writes the same four names back, so a stored reply can be read again through parser. equals,
 * hashCode and toString use sid, rid and playUrl but not ok.
 */
package api.model;

import java.util.List;

import org.json.JSONObject;

import app.json.schema.JsonName;
import app.json.schema.JsonMapper;
import app.json.schema.JsonSerializable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class InitResponse extends BaseResponse implements JsonSerializable {
    /**
     * A single shared instance with no state; the marker argument is never read, so null is
     * passed.
     */
    public static final InitResponse.InitResponseParser parser = new InitResponse.InitResponseParser(null);
    /**
     * The names a stored init reply may hold; all four are nullable, so none of them is required.
     */
    public static final List<JsonName> KEYS = CollectionsKt.listOf(new JsonName[]{new JsonName("ok", true), new JsonName("sid", true), new JsonName("rid", true), new JsonName("playUrl", true)});
    public String sid;
    public String rid;
    public String playUrl;

    public InitResponse(String sid, String rid, String playUrl) {
        this.sid = sid;
        this.rid = rid;
        this.playUrl = playUrl;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InitResponse)) {
            return false;
        }
        InitResponse initResponse = (InitResponse) obj;
        return Intrinsics.areEqual(this.sid, initResponse.sid) && Intrinsics.areEqual(this.rid, initResponse.rid) && Intrinsics.areEqual(this.playUrl, initResponse.playUrl);
    }

    @Override
    public int hashCode() {
        String sid = this.sid;
        int i = 0;
        int sidPart = (sid != null ? sid.hashCode() : 0) * 31;
        String rid = this.rid;
        // Combines as (h(sid) * 31 + h(rid)) * 31 + h(playUrl), with null counting as 0, matching
        // the fields equals compares.
        int ridPart = (sidPart + (rid != null ? rid.hashCode() : 0)) * 31;
        String playUrl = this.playUrl;
        if (playUrl != null) {
            i = playUrl.hashCode();
        }
        return ridPart + i;
    }

    @Override
    public String toString() {
        StringBuilder sb = app.util.Strings.startBuilder("InitResponse(sid=");
        sb.append(this.sid);
        sb.append(", rid=");
        sb.append(this.rid);
        sb.append(", playUrl=");
        return app.util.Strings.appendTwoStrings(sb, this.playUrl, ")");
    }

    @Override
    public JSONObject toJson() {
        try {
            // A null sid, rid or playUrl is left out by put, and parse turns a missing name back
            // into null, so a round trip keeps it null.
            return new JSONObject().put("ok", this.ok).put("sid", this.sid).put("rid", this.rid).put("playUrl", this.playUrl);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /* Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class InitResponseParser implements JsonMapper {
        public InitResponseParser(DefaultConstructorMarker marker) {
        }

        @Override
        public Object parse(JSONObject json) {
            Intrinsics.checkNotNullParameter(json, "json");
            // A name missing from json falls back to null for each of the three strings.
            InitResponse initResponse = new InitResponse(json.optString("sid", null), json.optString("rid", null), json.optString("playUrl", null));
            // ok is set after construction because the constructor does not take it, and a missing
            // ok reads as false.
            initResponse.ok = json.optBoolean("ok", false);
            return initResponse;
        }
    }
}
