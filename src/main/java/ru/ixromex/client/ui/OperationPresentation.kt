/*
 * Holds what one operation row shows: name, badge, title and subtitle.
 */
package ru.ixromex.client.ui

data class OperationPresentation(
    val name: String,
    val badge: String,
    val title: String,
    val subtitle: String
)
