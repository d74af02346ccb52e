/*
 * Checks how FormRichText turns text marked with a leading # into spans, and that it leaves other
 * text plain.
 */
package ru.ixromex.client.ui

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormRichTextTest {
    private fun Spanned.range(span: Any) = getSpanStart(span) to getSpanEnd(span)

    @Test
    fun markupBecomesBoldColourAndSizeSpans() {
        // The # marker and the tags vanish from the text. s=+2 over the base size 10 gives a
        // relative size of 12 / 10 = 1.2, and c=255/0/0 gives red.
        val text = FormRichText.of("#[b]Итого[/b] [c=255/0/0]12[/c] [s=+2]шт[/s]", 10f) as Spanned
        assertEquals("Итого 12 шт", text.toString())
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals(0 to 5, text.range(bold))
        val colour = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        assertEquals(Color.RED, colour.foregroundColor)
        assertEquals(6 to 8, text.range(colour))
        val size = text.getSpans(0, text.length, RelativeSizeSpan::class.java).single()
        assertEquals(1.2f, size.sizeChange, 0.001f)
        assertEquals(9 to 11, text.range(size))
    }

    @Test
    fun textWithoutTheMarkerOrWithUnmatchedTagsStaysPlain() {
        // Without the leading #, the tags stay as text.
        assertEquals("[b]Итого", FormRichText.of("[b]Итого", 10f))
        // Closing tags with no opening tag are dropped, and the result carries no spans.
        val unmatched = FormRichText.of("#a[/b]b[/c]")
        assertEquals("ab", unmatched.toString())
        assertFalse(unmatched is Spanned)
    }
}
