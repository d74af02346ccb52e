/*
 * Keeps one snapshot per document key in an insertion-ordered map.
 */
package ru.ixromex.client.data

class InMemoryDocumentSnapshotStore : DocumentSnapshotStore {
    private val items = linkedMapOf<String, DocumentSnapshot>()

    override fun save(snapshot: DocumentSnapshot) {
        require(snapshot.documentKey.isNotBlank()) { "Document key is required" }
        // Saving under an existing key replaces the earlier snapshot.
        items[snapshot.documentKey] = snapshot
    }

    override fun load(documentKey: String): DocumentSnapshot? = items[documentKey]

    override fun delete(documentKey: String) {
        items.remove(documentKey)
    }

    /**
     * Newest first; equal timestamps keep insertion order because the sort is stable.
     */
    override fun list(): List<DocumentSnapshot> = items.values.sortedByDescending { it.savedAtEpochMs }
}
