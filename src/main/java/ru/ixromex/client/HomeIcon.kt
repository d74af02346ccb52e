/*
 * Names the seven pictograms that HomeIconView can draw, one per value.
 */
package ru.ixromex.client

internal enum class HomeIcon { PERSON, SCAN, TRUCK, CLIPBOARD, BOX, GEAR, REFRESH }
