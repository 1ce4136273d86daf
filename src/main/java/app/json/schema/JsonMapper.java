/*
 * Contract for building a value of type T from a JSONObject, failing with JSONException.
 */
package app.json.schema;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonMapper<T> {

  T parse(JSONObject json) throws JSONException;
}
