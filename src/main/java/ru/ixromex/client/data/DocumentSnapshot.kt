/*
 * Holds a document's header and table lines, stamped with creation time.
 */
package ru.ixromex.client.data

data class DocumentSnapshot(
    val documentKey: String,
    val formName: String,
    val header: List<String> = emptyList(),
    val table: List<String> = emptyList(),
    val savedAtEpochMs: Long = System.currentTimeMillis(),
)
