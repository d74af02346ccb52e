/*
 * Holds one parsed duty notice: its id, title and text.
 */
package ru.ixromex.client.duty

data class DutyNotice(val id: String, val title: String, val text: String)
