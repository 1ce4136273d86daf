/*
 * Contract for objects that can render themselves as a JSONObject.
 */
package app.json.schema;

import org.json.JSONObject;

public interface JsonSerializable {

  JSONObject toJson();
}
