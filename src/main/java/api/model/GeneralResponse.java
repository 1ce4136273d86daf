/*
 * Models a minimal server reply with an ok flag plus optional error and message strings.
 * GeneralResponseParser builds it from a JSONObject, or from raw body text through FormatKt.parse,
 * setting ok after construction. Equality, hashing and toString use only error and message.
 */
package api.model;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.Strings;
import app.json.schema.JsonMapper;
import util.FormatKt;

/**
 * A generic response that carries error message.
 */
public final class GeneralResponse extends BaseResponse {

  public static final GeneralResponseParser PARSER = new GeneralResponseParser();

  /**
   * Null when the reply lacks the key, since both are read with optString and a null default.
   */
  public final String error;
  public final String message;

  public GeneralResponse(String error, String message) {
    this.error = error;
    this.message = message;
  }

  public static final class GeneralResponseParser implements JsonMapper {
    @Override
    public Object parse(JSONObject json) throws JSONException {
      final GeneralResponse resp = new GeneralResponse(json.optString("error", null), json.optString
        ("message", null));
      // Unlike error and message, ok is required. getBoolean throws JSONException when it is
      // missing or not a boolean or its string form.
      resp.ok = json.getBoolean("ok");

      return resp;
    }

    /**
     * Passes this parser and the raw body to FormatKt.parse, then casts the result to
     * GeneralResponse.
     */
    public Object parseString(String jsonBodyStr) {
      return (GeneralResponse) FormatKt.parse(this, jsonBodyStr);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof GeneralResponse))
      return false;
    GeneralResponse that = (GeneralResponse) o;
    // ok is not compared, so replies with equal error and message are equal whatever their ok
    // flag.
    return Intrinsics.areEqual(error, that.error) && Intrinsics.areEqual(message, that.message);
  }

  @Override
  public int hashCode() {
    int result = error != null ? error.hashCode() : 0;
    result = 31 * result + (message != null ? message.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return Strings.appendTwoStrings(Strings.startBuilder("GeneralResponse(error=").append(error).append(", message="),
      message, ")");
  }
}
