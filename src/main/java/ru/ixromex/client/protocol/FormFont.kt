/*
 * Pairs a font size with a bold flag as a plain value.
 */
package ru.ixromex.client.protocol

data class FormFont(
    val size: Float,
    val bold: Boolean,
)
