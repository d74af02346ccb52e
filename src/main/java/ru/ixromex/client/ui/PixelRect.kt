/*
 * Holds four pixel edges; width and height are computed on each read.
 */
package ru.ixromex.client.ui

/** Rectangle in screen pixels. */
data class PixelRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
