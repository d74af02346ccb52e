package ru.ixromex.client.data

interface DocumentSnapshotStore {
    fun save(snapshot: DocumentSnapshot)
    /**
     * Returns null when nothing is stored under the key.
     */
    fun load(documentKey: String): DocumentSnapshot?
    fun delete(documentKey: String)
    fun list(): List<DocumentSnapshot>
}
