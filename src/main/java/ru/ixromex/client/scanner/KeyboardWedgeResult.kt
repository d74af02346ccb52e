package ru.ixromex.client.scanner

/**
 * Classifies one raw key event:
 *  - Pass:    not part of a barcode burst — dispatch to the focused view unchanged.
 *  - Consume: part of a suspected burst — swallow it so the characters cannot reach
 *             whatever view is focused.
 *  - Barcode: a terminator completed a burst that looks like a scan — deliver it.
 */
sealed class KeyboardWedgeResult {
    data object Pass : KeyboardWedgeResult()
    /**
     * Consume and Barcode both mean the event is not dispatched unchanged.
     */
    data object Consume : KeyboardWedgeResult()
    /**
     * Holds only the collected characters, never the terminator.
     */
    data class Barcode(val value: String) : KeyboardWedgeResult()
}
