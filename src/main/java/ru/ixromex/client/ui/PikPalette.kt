/*
 * Shared UI colours as Android ARGB ints, parsed once from hex strings when the object is first
 * used; white comes from Color.WHITE.
 */
package ru.ixromex.client.ui

import android.graphics.Color

object PikPalette {
    val navy = Color.parseColor("#062033")
    val ink = Color.parseColor("#10283C")
    val muted = Color.parseColor("#687785")
    val line = Color.parseColor("#D9E0E6")
    val pale = Color.parseColor("#EAF3F8")
    val bg = Color.parseColor("#F7F9FB")
    val blue = Color.parseColor("#0D4EA6")
    val orange = Color.parseColor("#FF5A00")
    val rowSelected = Color.parseColor("#DDEEFF")
    val white = Color.WHITE
}
