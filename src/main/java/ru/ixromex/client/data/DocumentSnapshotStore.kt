/*
 * Defines keyed storage for document snapshots, plus an upsert that merges a partial update into
 * the stored one.
 */
package ru.ixromex.client.data

interface DocumentSnapshotStore {
    fun save(snapshot: DocumentSnapshot)
    fun load(documentKey: String): DocumentSnapshot?
    fun delete(documentKey: String)
    fun list(): List<DocumentSnapshot>
}

fun DocumentSnapshotStore.upsert(
    documentKey: String,
    formName: String,
    header: List<String>? = null,
    table: List<String>? = null,
) {
    // A null header or table, or a blank form name, keeps the stored value; the timestamp is
    // always renewed.
    val current = load(documentKey)
    save(
        DocumentSnapshot(
            documentKey = documentKey,
            formName = formName.ifBlank { current?.formName.orEmpty() },
            header = header ?: current?.header.orEmpty(),
            table = table ?: current?.table.orEmpty(),
        ),
    )
}
