package app.json.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns serializable objects into JSON text and back. Reading uses the JsonMapper that the target
 * class keeps in a static field (PARSER, parser, Companion, ...).
 */
public final class ConfigReader {

  /**
   * A JsonSerializable becomes its JSON object, a collection of them a JSON array.
   */
  public String toJson(Object value) {
    if (value instanceof JsonSerializable) {
      return ((JsonSerializable) value).toJson().toString();
    }
    if (value instanceof Collection) {
      JSONArray array = new JSONArray();
      for (Object item : (Collection<?>) value) {
        // Every item must be a JsonSerializable. Any other item throws ClassCastException.
        array.put(((JsonSerializable) item).toJson());
      }
      return array.toString();
    }
    // A null value also ends here, so toJson(null) throws.
    throw new IllegalArgumentException("Not serializable: " + (value == null ? "null" : value.getClass().getName()));
  }

  /**
   * Returns null for a null, empty or unparsable string and for a class without a mapper.
   */
  @SuppressWarnings("unchecked")
  public <T> T fromJson(String json, Class<T> clazz) {
    if (json == null || json.length() == 0) {
      return null;
    }
    try {
      JsonMapper mapper = mapperOf(clazz);
      // The text must be a JSON object. Array text fails to parse and gives null.
      return mapper == null ? null : (T) mapper.parse(new JSONObject(json));
    } catch (Exception e) {
      return null;
    }
  }

  private static JsonMapper mapperOf(Class<?> clazz) throws IllegalAccessException {
    // getFields() lists only public fields, declared or inherited, in no set order. The first
    // static JsonMapper field found wins.
    for (Field field : clazz.getFields()) {
      if (Modifier.isStatic(field.getModifiers()) && JsonMapper.class.isAssignableFrom(field.getType())) {
        // A static field that holds null gives a null mapper, and so a null result.
        return (JsonMapper) field.get(null);
      }
    }
    return null;
  }
}
