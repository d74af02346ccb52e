/*
 * Turns 1C-marked-up text into Android styled text: RichTextMarkup.parse yields plain text plus
 * format ranges, and each range is clamped to the text and applied as bold, colour and
 * relative-size spans. sizeRatio converts a +n point delta into a ratio of the element's base
 * size, and parseRgb reads the colour.
 */
package ru.ixromex.client.ui

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

import ru.ixromex.client.protocol.RichTextMarkup

/**
 * 1C markup of control/text values -> [Spanned] (bold / color / font size).
 * Размер `+n` — от базового шрифта элемента (обычно подпись/поле).
 */
object FormRichText {

    fun of(value: String, baseSizePoints: Float = 0f): CharSequence {
        val markup = RichTextMarkup.parse(value)
        // Without formats the plain string is returned, not a SpannableString.
        if (markup.spans.isEmpty()) return markup.plain
        val spannable = SpannableString(markup.plain)
        for (format in markup.spans) {
            val start = format.start.coerceIn(0, spannable.length)
            // End is clamped to at least start, so an inverted or out-of-range format becomes
            // empty and is skipped.
            val end = format.end.coerceIn(start, spannable.length)
            if (start >= end) continue
            if (format.bold) {
                spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            format.color?.let { rgb ->
                spannable.setSpan(ForegroundColorSpan(parseRgb(rgb)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            val delta = format.sizeDelta
            if (delta != null && delta != 0) {
                val ratio = sizeRatio(baseSizePoints, delta)
                if (ratio != 1f) {
                    spannable.setSpan(RelativeSizeSpan(ratio), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return spannable
    }

    /** RelativeSizeSpan ratio for [+n] above [baseSizePoints]. */
    fun sizeRatio(baseSizePoints: Float, delta: Int): Float {
        // An unknown base size gives ratio 1, so of adds no size span.
        if (baseSizePoints <= 0f) return 1f
        // Минимум в pt до расчёта ratio — pt не уходит в ноль.
        val targetPoints = (baseSizePoints + delta).coerceAtLeast(1f)
        return targetPoints / baseSizePoints
    }

    internal fun parseRgb(value: String): Int {
        val parts = value.split('/')
        // Only three slash-separated integers are read; anything else is dark gray, and channels
        // are clamped, so "300/10/-5" gives rgb(255, 10, 0).
        if (parts.size != 3) return Color.DKGRAY
        val red = parts[0].trim().toIntOrNull() ?: return Color.DKGRAY
        val green = parts[1].trim().toIntOrNull() ?: return Color.DKGRAY
        val blue = parts[2].trim().toIntOrNull() ?: return Color.DKGRAY
        return Color.rgb(red.coerceIn(0, 255), green.coerceIn(0, 255), blue.coerceIn(0, 255))
    }
}
