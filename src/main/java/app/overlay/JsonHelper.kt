package app.overlay

import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks and merges the JSON property maps of user identification and events.
 */
object JsonHelper {

    /** Warns about every property whose value is not a plain value (string, number, boolean). */
    @JvmStatic
    fun checkProperties(properties: JSONObject) {
        val keys = properties.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = properties.opt(key)
            // opt() gives null for a missing key and JSONObject.NULL for an explicit JSON null.
            // Nested objects and arrays are warned about too.
            if (value == null || value == JSONObject.NULL || value is JSONObject || value is JSONArray) {
                // Only logs. The property stays in the object and is still sent.
                Logger.warn(LogAspect.PUBLIC, "Properties", "Property [$key] must have a string, number or boolean value!")
            }
        }
    }

    /**
     * A new object holding [base] merged with [update]. With [keepExisting] the values already in [base] are
     * kept; otherwise [update]'s values replace them.
     */
    @JvmStatic
    fun merge(base: JSONObject?, update: JSONObject, keepExisting: Boolean): JSONObject? =
        mergeMaps(listOf(base, update), keepExisting)

    /**
     * A new object holding the entries of every non-null map of [maps]. With [keepExisting] a key keeps the
     * value of the first map holding it; otherwise the last map wins.
     */
    @JvmStatic
    fun mergeMaps(maps: List<JSONObject?>, keepExisting: Boolean): JSONObject {
        val result = JSONObject()
        for (map in maps) {
            if (map == null) continue
            val keys = map.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Example: [{a:1}, {a:2, b:3}] gives {a:1, b:3} with keepExisting and {a:2, b:3}
                // without it.
                if (!keepExisting || !result.has(key)) {
                    // Values are put by reference, so nested objects are shared with the source
                    // maps.
                    result.put(key, map.opt(key))
                }
            }
        }
        return result
    }

    /**
     * The user properties sent with identify: the immutable and the mutable ones in one object, the immutable
     * value winning a shared key when [immutableFirst] is set.
     */
    @JvmStatic
    fun buildJson(immutable: JSONObject?, mutable: JSONObject?, immutableFirst: Boolean): JSONObject =
        if (immutableFirst) mergeMaps(listOf(immutable, mutable), true) else mergeMaps(listOf(mutable, immutable), true)
}
