/*
 * Turns Android key codes into the text tokens that form buttons carry in keyCode, then finds the
 * first enabled button whose token matches. token handles digits, arrows, shoulder buttons and
 * F-keys, and falls back to letter, which yields an empty string for unmapped codes so that
 * commandName returns null.
 */
package ru.ixromex.client.protocol

import android.view.KeyEvent

object HardwareKeys {
    /**
     * Digits map to their own value, e.g. KEYCODE_5 gives "5"; arrows map to numpad names; F-keys
     * count from 1, so KEYCODE_F3 gives "F3".
     */
    fun token(keyCode: Int): String = when (keyCode) { in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> (keyCode - KeyEvent.KEYCODE_0).toString()
        KeyEvent.KEYCODE_DPAD_UP -> "Num8"
        KeyEvent.KEYCODE_DPAD_DOWN -> "Num2"
        KeyEvent.KEYCODE_DPAD_LEFT -> "Num4"
        KeyEvent.KEYCODE_DPAD_RIGHT -> "Num6"
        KeyEvent.KEYCODE_BUTTON_L1, 520 -> "P1"
        KeyEvent.KEYCODE_BUTTON_R1, 521 -> "P2"
        in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> "F${keyCode - KeyEvent.KEYCODE_F1 + 1}"
        else -> letter(keyCode)
    }
    fun commandName(elements: List<FormElementDefinition>, keyCode: Int, isEnabled: (FormElementDefinition) -> Boolean = { it.enabled }): String? {
        val token = token(keyCode).ifEmpty { return null }
        // Matching ignores case and takes the first qualifying button in list order; isEnabled
        // lets callers replace the default enabled check.
        return elements.firstOrNull { it.kind == FormElementKind.BUTTON && it.keyCode.equals(token, ignoreCase = true) && isEnabled(it) }?.name
    }
    private fun letter(keyCode: Int): String = when (keyCode) {
        KeyEvent.KEYCODE_A -> "A"; KeyEvent.KEYCODE_B -> "B"; KeyEvent.KEYCODE_C -> "C"; KeyEvent.KEYCODE_D -> "D"; KeyEvent.KEYCODE_E -> "E"
        KeyEvent.KEYCODE_F -> "F"; KeyEvent.KEYCODE_G -> "G"; KeyEvent.KEYCODE_H -> "H"; KeyEvent.KEYCODE_I -> "I"; KeyEvent.KEYCODE_J -> "J"
        KeyEvent.KEYCODE_K -> "K"; KeyEvent.KEYCODE_L -> "L"; KeyEvent.KEYCODE_M -> "M"; KeyEvent.KEYCODE_N -> "N"; KeyEvent.KEYCODE_O -> "O"
        KeyEvent.KEYCODE_P -> "P"; KeyEvent.KEYCODE_Q -> "Q"; KeyEvent.KEYCODE_R -> "R"; KeyEvent.KEYCODE_S -> "S"; KeyEvent.KEYCODE_T -> "T"; KeyEvent.KEYCODE_U -> "U"
        KeyEvent.KEYCODE_V -> "V"; KeyEvent.KEYCODE_W -> "W"; KeyEvent.KEYCODE_X -> "X"; KeyEvent.KEYCODE_Y -> "Y"; KeyEvent.KEYCODE_Z -> "Z"; else -> ""
    }
}
