/*
 * Vertical placement of content: top, center or bottom.
 */
package ru.ixromex.client.protocol

enum class VerticalContentAlign { TOP, CENTER, BOTTOM }
