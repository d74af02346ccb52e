/*
 * Holds the scale, canvas size and per-element pixel rects of a layout.
 */
package ru.ixromex.client.ui

data class FormLayout(
    val scale: Float,
    val canvasWidthPx: Int,
    val contentHeightPx: Int,
    val rects: List<PixelRect>,
)
