package ru.ixromex.client.scanner

/**
 * Pure state machine that turns a stream of raw key events into barcodes, so the timing,
 * terminator and suppression rules can be tested without Android.
 *
 * Timestamps are event times in milliseconds on one monotonic clock (KeyEvent.getEventTime).
 * A burst is one whose every inter-key gap stays within [maxGapMs] — a pause longer than that
 * mid-number breaks the burst, however many characters came before it.
 *
 *  - ACTION_DOWN keys are collected; once a burst is recognised they are CONSUMED so the
 *    characters do not reach the focused field.
 *  - ACTION_UP is consumed only when the matching DOWN completed a barcode.
 */
class KeyboardWedgeBuffer(
    private val minLength: Int = 4,
    private val maxGapMs: Long = 80,
) {
    private val buffer = StringBuilder()
    private var bursting = false
    private var firstAt = 0L
    private var lastAt = 0L
    // Set when an ACTION_DOWN completed a barcode; the terminator's ACTION_UP is the very next
    // event, so "consume one UP" is sufficient and can't leak an unrelated later UP.
    private var consumeNextUp = false

    /**
     * Takes events one at a time in arrival order; the result says whether the event is
     * dispatched.
     */
    fun offer(keyCode: Int, action: Int, eventTime: Long, unicode: Int): KeyboardWedgeResult {
        // A system key mid-burst drops the partial code.
        if (isSystemKey(keyCode)) {
            reset()
            return KeyboardWedgeResult.Pass
        }
        // UP events never touch the buffer or timing.
        if (action == ACTION_UP) {
            return if (consumeNextUp) {
                consumeNextUp = false
                KeyboardWedgeResult.Consume
            } else {
                KeyboardWedgeResult.Pass
            }
        }
        // Any other action, and Shift (pressed for an uppercase letter), passes without changing
        // state.
        if (action != ACTION_DOWN || keyCode == KEYCODE_SHIFT_LEFT || keyCode == KEYCODE_SHIFT_RIGHT) return KeyboardWedgeResult.Pass

        // A stalled burst is over; its tail must not glue onto the next scan.
        if (buffer.isNotEmpty() && eventTime - lastAt > maxGapMs) reset()
        if (buffer.isEmpty()) firstAt = eventTime
        lastAt = eventTime

        // lastAt already holds the terminator's time, so the gap before the terminator counts in
        // finish().
        return if (isTerminator(keyCode)) {
            val code = finish()
            if (code != null) {
                consumeNextUp = true
                KeyboardWedgeResult.Barcode(code)
            } else {
                // Too short or too slow: the terminator reaches the focused view, and the buffer
                // is already cleared.
                KeyboardWedgeResult.Pass
            }
        } else if (append(keyCode, unicode)) {
            // Two or more characters arriving fast enough mark a burst; its keys are consumed
            // until the buffer is reset.
            if (buffer.length >= 2 && lastAt - firstAt <= maxGapMs * (buffer.length - 1)) bursting = true
            // The first character always passes, since a burst needs two.
            if (bursting) KeyboardWedgeResult.Consume else KeyboardWedgeResult.Pass
        } else {
            // A non-barcode key ends the burst; collected characters are dropped.
            reset()
            KeyboardWedgeResult.Pass
        }
    }

    private fun append(keyCode: Int, unicode: Int): Boolean {
        val ch = when {
            isBarcodeChar(unicode) -> unicode
            // KEYCODE_0..KEYCODE_9 without a usable unicode char.
            keyCode in 7..16 -> keyCode - 7 + '0'.code
            // Anything else is not part of a barcode.
            else -> return false
        }
        buffer.append(ch.toChar())
        return true
    }

    /** Returns the accumulated code if it looks like a scan, then clears the buffer. */
    private fun finish(): String? {
        val code = buffer.toString()
        val elapsed = (lastAt - firstAt).coerceAtLeast(0)
        // With maxGapMs 80, a 5-character code must reach its terminator within 400 ms of the
        // first character: five gaps, the last one before the terminator.
        val looksLikeScan = code.length >= minLength &&
            elapsed <= maxGapMs * code.length
        reset()
        return if (looksLikeScan) code else null
    }

    private fun reset() {
        buffer.setLength(0)
        bursting = false
        firstAt = 0L
        lastAt = 0L
    }

    private companion object {
        const val ACTION_UP = 1 // KeyEvent.ACTION_UP
        const val ACTION_DOWN = 0 // KeyEvent.ACTION_DOWN
        const val KEYCODE_ENTER = 66
        const val KEYCODE_NUMPAD_ENTER = 160
        const val KEYCODE_TAB = 61
        const val KEYCODE_BACK = 4
        const val KEYCODE_ESCAPE = 111
        const val KEYCODE_SHIFT_LEFT = 59
        const val KEYCODE_SHIFT_RIGHT = 60

        // Keys that have nothing to do with typing a code: they reset the buffer and pass
        // through to their ordinary handling.
        fun isSystemKey(keyCode: Int): Boolean =
            keyCode == KEYCODE_BACK ||
                keyCode == KEYCODE_ESCAPE ||
                keyCode in 131..142 || // F1..F12
                keyCode == 102 || // KEYCODE_BUTTON_L1
                keyCode == 103 || // KEYCODE_BUTTON_R1
                keyCode == 520 ||
                keyCode == 521

        fun isTerminator(keyCode: Int): Boolean =
            keyCode == KEYCODE_ENTER || keyCode == KEYCODE_NUMPAD_ENTER || keyCode == KEYCODE_TAB

        // Printable ASCII plus GS/RS; other control characters such as tab (unicode 9) are
        // not part of a code.
        fun isBarcodeChar(unicode: Int): Boolean =
            unicode == 0x1D || unicode == 0x1E || unicode in 0x20..0x7E
    }
}

/**
 * True if the trimmed value is at least 8 characters long and is not a decimal number
 * (such as a typed quantity).
 */
fun looksLikeScannedBarcode(value: String): Boolean {
    val code = value.trim()
    // "12345678" passes; "1234.56" and "12,5000" are rejected as quantities.
    return code.length >= 8 && !code.matches(Regex("\\d+[.,]\\d+"))
}
