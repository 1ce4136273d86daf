/*
 * Value type for one URL query parameter. Instances are equal when both name and value match, and
 * the hash is built from those same two fields.
 */
package app.http.request.model;

import app.util.Strings;

import kotlin.jvm.internal.Intrinsics;

public final class Query {
    public final String name;
    public final String value;

    public Query(String name, String value) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(value, "value");
        this.name = name;
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        // An identical reference is equal at once. Otherwise the other object must be a Query with
        // an equal name and an equal value.
        if (this != obj) {
            if (obj instanceof Query) {
                Query query = (Query) obj;
                if (Intrinsics.areEqual(this.name, query.name) && Intrinsics.areEqual(this.value, query.value)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String name = this.name;
        int valueHash = 0;
        // The result is 31 times the name hash plus the value hash, with a null field counting as
        // 0. Example: name "a" (97) and value "b" (98) give 97*31+98 = 3105.
        int nameHash = (name != null ? name.hashCode() : 0) * 31;
        String value = this.value;
        if (value != null) {
            valueHash = value.hashCode();
        }
        return nameHash + valueHash;
    }

    @Override
    public final String toString() {
        // Renders as Query(name=..., value=...).
        return Strings.appendTwoStrings(Strings.startBuilder("Query(name=").append(this.name).append(", value="), this.value, ")");
    }
}
