/*
 * Encodes a string list as a JSON array and reads one back, checking each element.
 */
package ru.ixromex.client.protocol

import org.json.JSONArray
import org.json.JSONException

object JsonCodec {
    fun stringArray(values: List<String>): String = JSONArray(values).toString()

    /**
     * A body that is not a JSON array of strings throws IllegalArgumentException.
     */
    fun parseStringArray(json: String): List<String> {
        val array = try {
            JSONArray(json)
        } catch (error: JSONException) {
            throw IllegalArgumentException("Response is not a command array", error)
        }
        // Any element that isn't a string, such as 5 or null, rejects the whole body with the same
        // exception as a parse error.
        return List(array.length()) { index ->
            array.get(index) as? String ?: throw IllegalArgumentException("Response is not a command array")
        }
    }
}
