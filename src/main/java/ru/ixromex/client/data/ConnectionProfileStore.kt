/*
 * Keeps TerminalProfile entries and tracks which one, if any, is selected.
 */
package ru.ixromex.client.data

interface ConnectionProfileStore {
    fun profiles(): List<TerminalProfile>
    fun selectedProfileId(): String?
    fun save(profile: TerminalProfile, select: Boolean = false)
    fun select(id: String?)
    fun delete(id: String)
}
