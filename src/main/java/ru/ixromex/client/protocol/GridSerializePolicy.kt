/*
 * Decides from the event name, grid name, offline event list and element kind whether an event
 * sends all grid rows; buttons count only when isCommitEvent matches.
 */
package ru.ixromex.client.protocol

object GridSerializePolicy {
    fun sendAllRows(event: String, gridName: String, eventKind: FormElementKind, offlineEvents: Collection<String> = emptyList(), eventCaption: String = ""): Boolean {
        if (event.isEmpty()) return false
        if (event.equals("Scan", ignoreCase = true) || event.equals("Load", ignoreCase = true)) return false
        if (offlineEvents.any { it.equals(event, ignoreCase = true) }) return true
        // An event that contains the grid name but is not equal to it counts; with an empty
        // gridName, indexOf returns 0, so any non-empty event passes here.
        if (event.indexOf(gridName) != -1 && event != gridName) return true
        return eventKind == FormElementKind.BUTTON && isCommitEvent(event, eventCaption)
    }
    fun isCommitEvent(event: String, caption: String = ""): Boolean = listOf(event, caption).any { item -> item.trim().let { it.isNotEmpty() && (it.contains("заверш", true) || it.equals("Записать", true) || it.equals("Провести", true)) } }
}
