package recording.sdk.json

import app.json.schema.JsonName
import app.json.schema.JsonNameValidator
import org.json.JSONArray

/**
 * Consistency check of a stored JSON file against the names its schema expects. A JSON array (as the frame
 * list in config_raw.txt) is consistent when each of its objects is; any other JSON is checked as one object.
 */
object JsonUtil {

    @JvmStatic
    fun checkConsistency(json: String?, keys: List<JsonName>): Boolean {
        if (json == null || !json.trimStart().startsWith("[")) {
            return JsonNameValidator.checkConsistency(json, keys)
        }
        val array = try {
            JSONArray(json)
        } catch (e: Exception) {
            return false
        }
        for (i in 0 until array.length()) {
            val element = array.optJSONObject(i) ?: return false
            if (!JsonNameValidator.checkConsistency(element.toString(), keys)) return false
        }
        return true
    }
}
