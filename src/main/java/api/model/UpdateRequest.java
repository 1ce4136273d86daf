/*
 * Carries an update for an existing session: vid, sid and an optional referer and referer source,
 * turned into a JSONObject by toJson. The fields stay public and writable after construction, so
 * the null checks on vid and sid hold only for the values first passed in. equals, hashCode and
 * toString read all four fields at call time.
 */
package api.model;

import org.json.JSONObject;

import app.json.schema.JsonSerializable;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateRequest implements JsonSerializable {
    public String vid;
    public String sid;
    public String referer;
    public String refererSource;

    public UpdateRequest(String vid, String sid, String referer, String refererSource) {
        Intrinsics.checkNotNullParameter(vid, "vid");
        Intrinsics.checkNotNullParameter(sid, "sid");
        this.vid = vid;
        this.sid = sid;
        this.referer = referer;
        this.refererSource = refererSource;
    }

    @Override
    public JSONObject toJson() {
        try {
            String vid = this.vid;
            String sid = this.sid;
            String referer = this.referer;
            String refererSource = this.refererSource;
            // Three names are camel case, but refererSource goes out as referer_source, and a null
            // referer or source is left out by put.
            JSONObject put = new JSONObject().put("vid", vid).put("sid", sid).put("referer", referer).put("referer_source", refererSource);
            return put;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override // java.lang.Object

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateRequest)) {
            return false;
        }
        UpdateRequest update = (UpdateRequest) obj;
        // Compares all four fields with nulls allowed, so updates that differ only in having a
        // referer source are not equal.
        return Intrinsics.areEqual(this.vid, update.vid) && Intrinsics.areEqual(this.sid, update.sid) && Intrinsics.areEqual(this.referer, update.referer) && Intrinsics.areEqual(this.refererSource, update.refererSource);
    }

    @Override // java.lang.Object

    public int hashCode() {
        String vid = this.vid;
        int i = 0;
        int vidPart = (vid != null ? vid.hashCode() : 0) * 31;
        String sid = this.sid;
        int sidPart = (vidPart + (sid != null ? sid.hashCode() : 0)) * 31;
        String referer = this.referer;
        // Combines as ((h(vid) * 31 + h(sid)) * 31 + h(referer)) * 31 + h(refererSource), with
        // null counting as 0. Changing a field afterwards changes the hash, so a request must not
        // be changed while it sits in a hash-based collection.
        int refererPart = (sidPart + (referer != null ? referer.hashCode() : 0)) * 31;
        String refererSource = this.refererSource;
        if (refererSource != null) {
            i = refererSource.hashCode();
        }
        return refererPart + i;
    }

    @Override // java.lang.Object

    public String toString() {
        StringBuilder sb = app.util.Strings.startBuilder("UpdateRequest(vid=");
        sb.append(this.vid);
        sb.append(", sid=");
        sb.append(this.sid);
        // The label here is refererValue, while the field is referer.
        sb.append(", refererValue=");
        sb.append(this.referer);
        sb.append(", refererSource=");
        return app.util.Strings.appendTwoStrings(sb, this.refererSource, ")");
    }

    /* Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
