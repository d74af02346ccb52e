/*
 * Pairs two column indexes with a color for equal-value coloring.
 */
package ru.ixromex.client.protocol

data class EqualValueColorRule(
    val firstColumn: Int,
    val secondColumn: Int,
    val color: String,
)
