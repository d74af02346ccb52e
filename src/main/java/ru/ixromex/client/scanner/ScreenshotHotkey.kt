/*
 * Lists the hardware keys that can be chosen to take a screenshot, each matching one or more key
 * codes. A saved choice is read back through fromStorage, and key events are tested with
 * matchesPress.
 */
package ru.ixromex.client.scanner

import android.view.KeyEvent

enum class ScreenshotHotkey(
    val storageKey: String,
    val label: String,
    private vararg val keyCodes: Int
) {
    F3("F3", "F3", KeyEvent.KEYCODE_F3),
    F4("F4", "F4", KeyEvent.KEYCODE_F4),
    P1("P1", "P1", KeyEvent.KEYCODE_F11, KeyEvent.KEYCODE_BUTTON_L1, 520),
    P2("P2", "P2", KeyEvent.KEYCODE_F12, KeyEvent.KEYCODE_BUTTON_R1, 521);

    fun matches(keyCode: Int): Boolean = keyCode in keyCodes

    fun matchesPress(keyCode: Int, action: Int, repeatCount: Int): Boolean {
        // Only the first down event counts, so holding the key or releasing it triggers nothing
        // more.
        if (action != KeyEvent.ACTION_DOWN || repeatCount != 0) return false
        return matches(keyCode)
    }

    companion object {
        val DEFAULT = F3

        /**
         * Unlike ScannerDeviceType.fromStorage, this never returns null: blank or unknown values
         * fall back to F3.
         */
        fun fromStorage(value: String?): ScreenshotHotkey {
            val key = value?.trim().orEmpty()
            if (key.isEmpty()) return DEFAULT
            return entries.firstOrNull { hotkey ->
                hotkey.storageKey.equals(key, ignoreCase = true) ||
                    hotkey.name.equals(key, ignoreCase = true) ||
                    hotkey.label.equals(key, ignoreCase = true)
            } ?: DEFAULT
        }
    }
}
