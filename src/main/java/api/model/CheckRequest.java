/*
 * Builds the request body for a check call and gives it value semantics. The constructor stamps a
 * fresh InternalProps and the current SdkConfig user agent, and toJson writes them next to the
 * five caller-supplied fields under the wire keys.
 */
package api.model;

import kotlin.jvm.internal.Intrinsics;

import lombok.SneakyThrows;

import org.json.JSONObject;

import app.json.schema.JsonSerializable;
import app.overlay.SdkConfig;
import app.util.Strings;

public final class CheckRequest implements JsonSerializable {

  /**
   * Public and mutable, so it can be swapped after construction. toJson calls toJson on it, so it
   * must not be null by then.
   */
  public InternalProps internalProps;
  /**
   * Read once at construction, so a later change in SdkConfig does not reach an existing request.
   */
  public String userAgent;

  public final String apiKey;
  public final String vid;
  public final String uid;
  public final JSONObject sessionProps;
  public final String customVid;

  public CheckRequest(String apiKey, String vid, String uid, JSONObject sessionProps, String customVid) {
    this.internalProps = new InternalProps();
    this.userAgent = SdkConfig.getUserAgent();

    this.apiKey = apiKey;
    this.vid = vid;
    this.uid = uid;
    this.sessionProps = sessionProps;
    this.customVid = customVid;
  }

  /**
   * JSONObject.put declares the checked JSONException, and Lombok rethrows it without a throws
   * clause.
   */
  @SneakyThrows
  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();

    // The field names differ from the wire keys here: apiKey goes out as "key" and sessionProps as
    // "props".
    json.put("key", apiKey);
    json.put("vid", vid);
    // put with a null value removes the key, so a null customVid, vid or uid is left out of the
    // body rather than sent as JSON null.
    json.put("customVid", customVid);
    json.put("uid", uid);
    json.put("props", sessionProps);
    json.put("internalProps", internalProps.toJson());
    json.put("userAgent", userAgent);

    return json;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof CheckRequest))
      return false;
    CheckRequest that = (CheckRequest) o;
    // Kotlin's areEqual is a null-safe equals. internalProps and userAgent are not compared, so
    // two requests differing only in those are equal.
    return Intrinsics.areEqual(this.apiKey, that.apiKey) && Intrinsics.areEqual(vid, that.vid)
      && Intrinsics.areEqual(uid, that.uid) && Intrinsics.areEqual(sessionProps, that.sessionProps)
      && Intrinsics.areEqual(customVid, that.customVid);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields equals compares, folding each with 31 and counting null as 0, so
    // equal requests hash alike.
    int result = apiKey != null ? apiKey.hashCode() : 0;
    result = 31 * result + (vid != null ? vid.hashCode() : 0);
    result = 31 * result + (uid != null ? uid.hashCode() : 0);
    result = 31 * result + (sessionProps != null ? sessionProps.hashCode() : 0);
    result = 31 * result + (customVid != null ? customVid.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return
      Strings.appendTwoStrings(Strings.startBuilder("CheckRequest(apiKey=").append(apiKey).append(", vid=").append(vid)
        .append(", uid=").append(uid).append(", sessionProps=").append(sessionProps).append(", customVid="),
        customVid, ")");
  }
}
