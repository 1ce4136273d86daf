/*
 * Builds the payload that starts a session. It holds the API key, the vid and an optional writer
 * host from the caller, plus a version string, the user agent from SdkConfig and the device size
 * in pixels, and all of these are read once in the constructor. toJson turns them into a flat
 * JSONObject, while equals, hashCode and toString look only at the three values the caller passes
 * in.
 */
package api.model;

import android.content.res.Resources;

import app.overlay.DisplayUtils;
import app.overlay.SdkConfig;
import app.json.schema.JsonSerializable;

import org.json.JSONObject;

import app.util.Strings;

import kotlin.jvm.internal.Intrinsics;

public final class InitRequest implements JsonSerializable {
    public final String apiKey;
    public final String vid;
    public final String writerHost;
    public final String version;
    public final String userAgent;
    public final int deviceWidth;
    public final int deviceHeight;

    public InitRequest(String apiKey, String vid, String writerHost) {
        Intrinsics.checkNotNullParameter(apiKey, "apiKey");
        Intrinsics.checkNotNullParameter(vid, "vid");
        this.apiKey = apiKey;
        this.vid = vid;
        this.writerHost = writerHost;
        // This is a literal, so every instance reports the same version.
        version = "1.7.0-native";
        userAgent = SdkConfig.getUserAgent();
        // -1 means no override; fall back to the system display size
        float width = DisplayUtils.screenWidthOverride;
        if (width == -1.0f) {
            // Resources.getSystem() gives the system display metrics, not those of an app context.
            Resources system = Resources.getSystem();
            Intrinsics.checkNotNullExpressionValue(system, "Resources.getSystem()");
            width = system.getDisplayMetrics().widthPixels;
        }
        // The cast truncates toward zero, so an override of 1079.6 gives a width of 1079.
        deviceWidth = (int) width;
        float height = DisplayUtils.screenHeightOverride;
        if (height == -1.0f) {
            Resources system = Resources.getSystem();
            Intrinsics.checkNotNullExpressionValue(system, "Resources.getSystem()");
            height = system.getDisplayMetrics().heightPixels;
        }
        deviceHeight = (int) height;
    }

    @Override // JsonSerializable

    public JSONObject toJson() {
        try {
            String apiKey = this.apiKey;
            String vid = this.vid;
            String writerHost = this.writerHost;
            String version = this.version;
            String userAgent = this.userAgent;
            // The API key goes out under the name key, and a null writerHost is dropped from the
            // object by put rather than written as null.
            JSONObject put = new JSONObject().put("key", apiKey).put("vid", vid).put("writerHost", writerHost).put("version", version).put("userAgent", userAgent).put("deviceWidth", this.deviceWidth).put("deviceHeight", this.deviceHeight);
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
        if (!(obj instanceof InitRequest)) {
            return false;
        }
        InitRequest initRequest = (InitRequest) obj;
        // Version, user agent and device size are left out, so two requests with the same key, vid
        // and host are equal even if the display size differs.
        return Intrinsics.areEqual(this.apiKey, initRequest.apiKey) && Intrinsics.areEqual(this.vid, initRequest.vid) && Intrinsics.areEqual(this.writerHost, initRequest.writerHost);
    }

    @Override // java.lang.Object

    public int hashCode() {
        String apiKey = this.apiKey;
        int i = 0;
        // Uses the same fields as equals, combined as (h(apiKey) * 31 + h(vid)) * 31 +
        // h(writerHost) with null counting as 0, so equal requests share a hash.
        int apiKeyPart = (apiKey != null ? apiKey.hashCode() : 0) * 31;
        String vid = this.vid;
        int vidPart = (apiKeyPart + (vid != null ? vid.hashCode() : 0)) * 31;
        String writerHost = this.writerHost;
        if (writerHost != null) {
            i = writerHost.hashCode();
        }
        return vidPart + i;
    }

    @Override // java.lang.Object

    public String toString() {
        StringBuilder sb = Strings.startBuilder("InitRequest(apiKey=");
        sb.append(this.apiKey);
        sb.append(", vid=");
        sb.append(this.vid);
        sb.append(", writerHost=");
        return Strings.appendTwoStrings(sb, this.writerHost, ")");
    }

    /* Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
