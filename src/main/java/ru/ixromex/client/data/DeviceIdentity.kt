/*
 * Yields the given id, or builds a fallback from manufacturer and model.
 */
package ru.ixromex.client.data

object DeviceIdentity {
    /**
     * A null, empty or blank id with manufacturer A and model B gives unknown-A-B.
     */
    fun from(androidId: String?, manufacturer: String, model: String): String =
        androidId.orEmpty().ifBlank { "unknown-$manufacturer-$model" }
}
