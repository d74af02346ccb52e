/*
 * Holds the result of parsing a command: either bytes ready to send in a given printer language,
 * or a rejected command with a reason.
 */
package ru.ixromex.client.printing

sealed interface PrintRequest {
    val command: String

    data class Raw(
        override val command: String,
        val language: PrinterLanguage,
        val bytes: ByteArray,
    ) : PrintRequest

    data class Unsupported(override val command: String, val reason: String) : PrintRequest
}
