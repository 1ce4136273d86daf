/*
 * Immutable pair of a JSON key and a flag saying whether that key may be absent. Equality, hashing
 * and text form all use both fields, so two entries differing only in the flag are distinct.
 */
package app.json.schema;

public final class JsonName {

  public final String name;
  public final boolean nullable;

  public JsonName(String name, boolean nullable) {
    this.name = name;
    this.nullable = nullable;
  }

  @Override
  public boolean equals(Object other) {
    if (this != other) {
      if (other instanceof JsonName) {
        JsonName otherJsonName = (JsonName) other;
        // Names are compared null-safely, so two entries with null names are equal when their
        // flags match.
        return kotlin.jvm.internal.Intrinsics.areEqual(name, otherJsonName.name) && nullable == otherJsonName.nullable;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  @Override
  public int hashCode() {
    String name = this.name;
    // Example: name "a" (hash 97) with nullable true gives 97 * 31 + 1 = 3008.
    int hash = (name != null ? name.hashCode() : 0) * 31;
    int nullable = this.nullable ? 1 : 0;
    return hash + nullable;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("JsonName(name=");
    sb.append(this.name);
    sb.append(", nullable=");
    sb.append(this.nullable);
    sb.append(")");
    return sb.toString();
  }
}
