/*
 * Persists document snapshots as one JSON file each in an app-private directory, naming each file
 * by the SHA-256 hex of its document key. Saving writes a temporary file and then moves it onto
 * the target, while load, delete and list find files through the same key hashing. Files that
 * cannot be parsed or hold no key decode to null, so list skips them and load returns nothing.
 */
package ru.ixromex.client.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

class JsonFileDocumentSnapshotStore(context: Context) : DocumentSnapshotStore {
    /**
     * The directory is created once, when the store is constructed.
     */
    private val directory = File(context.applicationContext.filesDir, DIRECTORY_NAME).also(File::mkdirs)

    override fun save(snapshot: DocumentSnapshot) {
        // Decode treats a blank key as no snapshot, so a snapshot saved with one could never be
        // read back.
        require(snapshot.documentKey.isNotBlank()) { "Document key is required" }
        val target = fileFor(snapshot.documentKey)
        // The temporary file is named like "<hash>.json.tmp", so list ignores it because its
        // extension is "tmp".
        val temporary = File(directory, "${target.name}.tmp")
        temporary.writeText(encode(snapshot), Charsets.UTF_8)
        // Copy the contents over when the temporary file cannot be renamed onto the target
        if (!temporary.renameTo(target)) {
            target.writeText(temporary.readText(Charsets.UTF_8), Charsets.UTF_8)
            temporary.delete()
        }
    }

    /**
     * The key check means a file whose stored key differs from the requested one yields null.
     */
    override fun load(documentKey: String): DocumentSnapshot? =
        decode(fileFor(documentKey))?.takeIf { it.documentKey == documentKey }

    override fun delete(documentKey: String) {
        fileFor(documentKey).delete()
    }

    /**
     * Newest snapshots come first; a file without savedAtEpochMs sorts as 0, at the end, and a
     * directory that cannot be listed gives an empty list.
     */
    override fun list(): List<DocumentSnapshot> =
        directory.listFiles { file -> file.extension == "json" }
            ?.mapNotNull(::decode)
            ?.sortedByDescending(DocumentSnapshot::savedAtEpochMs)
            ?: emptyList()

    private fun decode(file: File): DocumentSnapshot? {
        if (!file.isFile) return null
        return try {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            val documentKey = json.optString("documentKey")
            if (documentKey.isBlank()) {
                null
            } else {
                DocumentSnapshot(
                    documentKey = documentKey,
                    formName = json.optString("formName"),
                    header = json.optJSONArray("header").toStrings(),
                    table = json.optJSONArray("table").toStrings(),
                    savedAtEpochMs = json.optLong("savedAtEpochMs", 0L),
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun encode(snapshot: DocumentSnapshot): String =
        JSONObject().apply {
            put("version", FORMAT_VERSION)
            put("documentKey", snapshot.documentKey)
            put("formName", snapshot.formName)
            put("header", JSONArray(snapshot.header))
            put("table", JSONArray(snapshot.table))
            put("savedAtEpochMs", snapshot.savedAtEpochMs)
        }.toString()

    // File names are the hex SHA-256 of the document key
    private fun fileFor(documentKey: String): File =
        File(directory, "${documentKey.sha256()}.json")

    /**
     * Each byte becomes two lowercase hex digits, for example -1 gives "ff", so the name is always
     * 64 characters.
     */
    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

    private fun JSONArray?.toStrings(): List<String> {
        if (this == null) return emptyList()
        // A missing array gives an empty list; otherwise the list keeps the array's length.
        return List(length()) { index -> optString(index) }
    }

    private companion object {
        const val DIRECTORY_NAME = "document_snapshots"
        const val FORMAT_VERSION = 1
    }
}
