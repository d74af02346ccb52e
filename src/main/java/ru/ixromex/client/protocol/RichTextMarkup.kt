/*
 * Turns a string into plain text plus styled spans, but only when it starts with the marker
 * character; otherwise the string is returned untouched. parseTagged walks the text one character
 * at a time, asks tagAt whether a bracket tag starts at the current index, and calls flush to
 * close the current run into a span whenever a tag changes the style. Bold is tracked as a depth
 * counter, while color and size are stacks whose tops give the current style. Closing tags with
 * nothing open are ignored.
 */
package ru.ixromex.client.protocol

object RichTextMarkup {
    const val MARKER = '#'

    private val openBold = Regex("\\[b\\]", RegexOption.IGNORE_CASE)
    private val closeBold = Regex("\\[/b\\]", RegexOption.IGNORE_CASE)
    private val openColor = Regex("\\[c\\s*=\\s*(\\d{1,3})\\s*/\\s*(\\d{1,3})\\s*/\\s*(\\d{1,3})\\s*\\]", RegexOption.IGNORE_CASE)
    private val closeColor = Regex("\\[/c\\]", RegexOption.IGNORE_CASE)
    private val openSize = Regex("\\[s\\s*=\\s*([+-]?\\d{1,2})\\s*\\]", RegexOption.IGNORE_CASE)
    private val closeSize = Regex("\\[/s\\]", RegexOption.IGNORE_CASE)

    /**
     * Only a leading '#' enables tags, e.g. "#[b]hi[/b]" gives text "hi" with one bold span 0..2;
     * without the marker the brackets stay literal text.
     */
    fun parse(raw: String): MarkupText =
        if (raw.firstOrNull() == MARKER) parseTagged(raw.drop(1)) else MarkupText(raw)

    private fun parseTagged(raw: String): MarkupText {
        val out = StringBuilder(raw.length)
        val spans = mutableListOf<MarkupSpan>()
        var i = 0
        var boldDepth = 0
        // Colors are stored as normalized "r/g/b" strings, and sizes as running totals of the
        // nested deltas.
        val colorStack = ArrayDeque<String>()
        val sizeStack = ArrayDeque<Int>()
        var spanStart = 0
        var activeBold = false
        var activeColor: String? = null
        var activeSize: Int? = null

        // Emits the run [spanStart, out.length) only if it is non-empty and carries some style,
        // then starts a new run from the current stack state.
        fun flush() {
            val end = out.length
            if (end > spanStart && (activeBold || activeColor != null || activeSize != null)) {
                spans += MarkupSpan(spanStart, end, activeBold, activeColor, activeSize)
            }
            spanStart = out.length
            activeBold = boldDepth > 0
            activeColor = colorStack.lastOrNull()
            activeSize = sizeStack.lastOrNull()
        }

        while (i < raw.length) {
            val tag = tagAt(raw, i)
            if (tag != null) {
                flush()
                when (tag) {
                    is Tag.OpenBold -> boldDepth += 1
                    is Tag.CloseBold -> if (boldDepth > 0) boldDepth -= 1
                    is Tag.OpenColor -> colorStack.addLast(tag.rgb)
                    is Tag.CloseColor -> if (colorStack.isNotEmpty()) colorStack.removeLast()
                    is Tag.OpenSize -> sizeStack.addLast((sizeStack.lastOrNull() ?: 0) + tag.delta)
                    is Tag.CloseSize -> if (sizeStack.isNotEmpty()) sizeStack.removeLast()
                }
                // Recomputed here because flush read the stacks before this tag changed them, so
                // the next run must take the new style.
                activeBold = boldDepth > 0
                activeColor = colorStack.lastOrNull()
                activeSize = sizeStack.lastOrNull()
                spanStart = out.length
                i = tag.next
            } else {
                out.append(raw[i])
                i += 1
            }
        }
        // Emits the trailing run, so tags left open still style the text up to the end.
        flush()
        return MarkupText(out.toString(), spans)
    }

    private fun tagAt(raw: String, i: Int): Tag? {
        // Cheap rejection so the regexes run only at '['.
        if (raw[i] != '[') return null
        openBold.match(raw, i)?.let { return Tag.OpenBold(it.range.last + 1) }
        closeBold.match(raw, i)?.let { return Tag.CloseBold(it.range.last + 1) }
        openColor.match(raw, i)?.let {
            // toInt drops leading zeros, so "[c=007/0/255]" becomes "7/0/255".
            val rgb = "${it.groupValues[1].toInt()}/${it.groupValues[2].toInt()}/${it.groupValues[3].toInt()}"
            return Tag.OpenColor(it.range.last + 1, rgb)
        }
        closeColor.match(raw, i)?.let { return Tag.CloseColor(it.range.last + 1) }
        openSize.match(raw, i)?.let { return Tag.OpenSize(it.range.last + 1, it.groupValues[1].toInt()) }
        closeSize.match(raw, i)?.let { return Tag.CloseSize(it.range.last + 1) }
        return null
    }

    // Only a match that starts exactly at position i counts.
    private fun Regex.match(raw: String, i: Int): MatchResult? {
        // find may match further along the string; a match is accepted only if it begins at i.
        val m = find(raw, i) ?: return null
        return if (m.range.first == i) m else null
    }

    /**
     * next is the index just past the tag, where scanning resumes.
     */
    private sealed class Tag(val next: Int) {
        class OpenBold(next: Int) : Tag(next)
        class CloseBold(next: Int) : Tag(next)
        class OpenColor(next: Int, val rgb: String) : Tag(next)
        class CloseColor(next: Int) : Tag(next)
        class OpenSize(next: Int, val delta: Int) : Tag(next)
        class CloseSize(next: Int) : Tag(next)
    }
}
