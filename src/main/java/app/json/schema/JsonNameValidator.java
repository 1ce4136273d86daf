/*
 * Validates raw JSON text against JsonName entries in two passes. The first pass requires the
 * non-nullable keys, and the second rejects unknown keys. Text that fails to parse yields false
 * rather than an exception.
 */
package app.json.schema;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import util.FormatKt;

public final class JsonNameValidator {

  /**
   * Returns true when the JSON holds every non-nullable name of the list and no name outside it.
   * An empty or null JSON string counts as consistent.
   */
  public static final boolean checkConsistency(String json, List<JsonName> consistencyList) {
    if (json == null || json.length() == 0) {
      return true;
    }

    JSONObject jsonObject;

    try {
      jsonObject = new JSONObject(json);
    } catch (Exception ex) {
      // Any parse failure, including text that is not a JSON object, makes the check fail instead
      // of propagating.
      return false;
    }

    boolean containAllRequired = true;

    if (!consistencyList.isEmpty()) {
      for (JsonName name : consistencyList) {
        boolean jsonContainsValue = false;

        // Nullable entries pass without a lookup, so only required names reach has().
        if (name.nullable) {
          jsonContainsValue = true;
        }

        if (!jsonContainsValue) {
          jsonContainsValue = jsonObject.has(name.name);
        }

        if (!jsonContainsValue) {
          // The first missing required name stops the scan and leads to the final false.
          containAllRequired = false;
          break;
        }
      }
    }

    if (containAllRequired) {
      boolean containsOnlyExpected = true;
      List<String> names = FormatKt.toStringList(jsonObject.names());

      if (!names.isEmpty()) {
        // Second pass: each key in the object must match some listed name. Example: list [a] with
        // {"a":1,"b":2} fails on b.
        for (String name : names) {
          boolean achievedValue = false;

          if (!consistencyList.isEmpty()) {
            for (JsonName allowedLink : consistencyList) {
              // Matching is by name alone, so a nullable entry still permits its key when present.
              if (kotlin.jvm.internal.Intrinsics.areEqual(name, allowedLink.name)) {
                achievedValue = true;
                break;
              }
            }
          }

          if (!achievedValue) {
            containsOnlyExpected = false;
            break;
          }
        }
      }

      return containsOnlyExpected;
    }

    return false;
  }
}
