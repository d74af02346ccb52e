@file:JvmName("KeyboardWedgeBufferKt")

package ru.ixromex.client.scanner

/**
 * True if the trimmed value is at least 8 characters long and is not a decimal number
 * (such as a typed quantity).
 */
fun looksLikeScannedBarcode(value: String): Boolean {
    val code = value.trim()
    // "12345678" passes; "1234.56" and "12,5000" are rejected as quantities.
    return code.length >= 8 && !code.matches(Regex("\\d+[.,]\\d+"))
}
