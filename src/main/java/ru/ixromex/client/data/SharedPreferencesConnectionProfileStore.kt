/*
 * Persists TerminalProfile records as one JSON array string in a private SharedPreferences file,
 * with the selected profile's id under a separate key. Every read re-parses the array through
 * readProfiles, and every write re-encodes the whole list through encode, so no in-memory copy
 * exists to fall out of step. save replaces an entry by id or appends it, delete drops matching
 * entries and clears a selection that pointed at them, and select accepts only ids present in the
 * stored list.
 */
package ru.ixromex.client.data

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class SharedPreferencesConnectionProfileStore(context: Context) : ConnectionProfileStore {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun profiles(): List<TerminalProfile> = readProfiles()

    /**
     * A stored id whose profile was deleted or no longer parses is reported as null rather than as
     * a dangling id.
     */
    override fun selectedProfileId(): String? =
        preferences.getString(KEY_SELECTED_ID, null)?.takeIf { id -> readProfiles().any { it.id == id } }

    override fun save(profile: TerminalProfile, select: Boolean) {
        require(profile.name.isNotBlank()) { "Profile name is required" }
        require(profile.baseUrl.isNotBlank()) { "Server URL is required" }

        val updated = readProfiles().toMutableList()
        val index = updated.indexOfFirst { it.id == profile.id }
        if (index >= 0) {
            updated[index] = profile
        } else {
            updated += profile
        }

        preferences.edit()
            .putString(KEY_PROFILES, encode(updated))
            .apply {
                if (select) putString(KEY_SELECTED_ID, profile.id)
            }
            .apply()
    }

    override fun delete(id: String) {
        val updated = readProfiles().filterNot { it.id == id }
        preferences.edit()
            .putString(KEY_PROFILES, encode(updated))
            .apply {
                // Reads the selection as stored before this edit, so it is cleared only when it
                // named the deleted id.
                if (preferences.getString(KEY_SELECTED_ID, null) == id) remove(KEY_SELECTED_ID)
            }
            .apply()
    }

    override fun select(id: String?) {
        // An unknown id throws IllegalArgumentException; null clears the selection.
        require(id == null || readProfiles().any { it.id == id }) { "Unknown profile id" }
        preferences.edit()
            .apply {
                if (id == null) remove(KEY_SELECTED_ID) else putString(KEY_SELECTED_ID, id)
            }
            .apply()
    }

    /**
     * Any exception, such as a corrupt payload, yields an empty list, while entries that are not
     * objects or have a blank or missing id, name or baseUrl are skipped one by one. Example:
     * [{"id":"a","name":"n","baseUrl":"u"}, 5, {"id":""}] yields one profile.
     */
    private fun readProfiles(): List<TerminalProfile> = try {
        val payload = preferences.getString(KEY_PROFILES, "[]").orEmpty()
        val array = JSONArray(payload)
        val profiles = mutableListOf<TerminalProfile>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optString("id")
            val name = item.optString("name")
            val baseUrl = item.optString("baseUrl")
            if (id.isBlank() || name.isBlank() || baseUrl.isBlank()) continue
            profiles += TerminalProfile(
                id = id,
                name = name,
                baseUrl = baseUrl,
                login = item.optString("login"),
                password = item.optString("password"),
                deviceId = item.optString("deviceId"),
            )
        }
        profiles
    } catch (_: Exception) {
        emptyList()
    }

    private fun encode(profiles: List<TerminalProfile>): String {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("baseUrl", profile.baseUrl)
                    .put("login", profile.login)
                    .put("password", profile.password)
                    .put("deviceId", profile.deviceId),
            )
        }
        return array.toString()
    }

    private companion object {
        const val PREFERENCES_NAME = "pik_connection_profiles"
        const val KEY_PROFILES = "profiles_v1"
        const val KEY_SELECTED_ID = "selected_profile_id"
    }
}
