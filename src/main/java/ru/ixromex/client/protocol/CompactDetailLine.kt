/*
 * Immutable value for one styled text line; auxiliary defaults to false.
 */
package ru.ixromex.client.protocol

data class CompactDetailLine(
    val text: String,
    val fontSize: Int,
    val fontColor: String,
    val bold: Boolean,
    val auxiliary: Boolean = false,
)
