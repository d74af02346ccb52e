package ru.ixromex.client.protocol

/**
 * fromForm разбирает булевы поля вида true/false, fromUpdate — вида 1/0;
 * пустое значение или «null» в fromUpdate дают null.
 */
object FormFlags {

    /**
     * Anything but "true" in any case is false, blank included.
     */
    fun fromForm(value: String): Boolean = value.trim().equals("true", ignoreCase = true)

    fun fromUpdate(value: String): Boolean? {
        val trimmed = value.trim()
        if (trimmed.isEmpty() || trimmed.equals("null", ignoreCase = true)) {
            return null
        }
        // Any other value, such as "0" or "yes", is false.
        return trimmed == "1"
    }
}
