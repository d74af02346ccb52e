package ru.ixromex.client.protocol

/**
 * Plain text with the styled ranges RichTextMarkup found in it.
 */
data class MarkupText(
    val plain: String,
    val spans: List<MarkupSpan> = emptyList(),
)

/**
 * [start, end) of the plain text; color is "R/G/B", sizeDelta is points added to the base size.
 */
data class MarkupSpan(
    val start: Int,
    val end: Int,
    val bold: Boolean,
    val color: String?,
    val sizeDelta: Int?,
)
