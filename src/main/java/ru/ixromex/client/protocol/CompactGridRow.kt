/*
 * Immutable grid row of display strings; only quantity may be null, and trailing fields default to
 * empty.
 */
package ru.ixromex.client.protocol

data class CompactGridRow(
    val title: String,
    val details: String,
    val quantity: String?,
    val plan: String,
    val fact: String,
    val rowNumber: String = "",
    val cell: String = "",
    val extras: List<String> = emptyList(),
    val detailLines: List<CompactDetailLine> = emptyList(),
)
