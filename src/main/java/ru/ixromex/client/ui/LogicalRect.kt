package ru.ixromex.client.ui

/** Named rectangle in logical pixels. */
data class LogicalRect(
    val name: String,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
