/*
 * Turns a loosely formatted font text into a FormFont size and bold flag. It tries stricter
 * patterns first and falls back to size 8, not bold, whenever nothing usable is found.
 */
package ru.ixromex.client.protocol

object FormFontParser {
    private val control = Regex("""^\s*(-?\d+)\s*(True|False)?\s*$""", RegexOption.IGNORE_CASE)
    private val column = Regex("""^\s*(-?\d+)\s*,\s*(True|False)\s*$""", RegexOption.IGNORE_CASE)
    private val firstNumber = Regex("""-?\d+""")

    /**
     * Tries "12 True", then "12, True", then "name,size[,bold]", and finally
     * falls back to the first number in the text.
     */
    fun parse(raw: String): FormFont {
        val text = raw.trim()
        if (text.isEmpty()) return FormFont(8f, false)

        // A missing bold word leaves group 2 empty, which fromSize reads as not bold, so "12"
        // gives size 12, not bold.
        control.matchEntire(text)?.let { return fromSize(it.groupValues[1], it.groupValues[2]) }
        column.matchEntire(text)?.let { return fromSize(it.groupValues[1], it.groupValues[2]) }

        // For "Arial,10,true" the first part is not numeric and the second is, giving size 10 and
        // bold; a third part other than "true" leaves bold false.
        val parts = text.split(',')
        val hasNameAndSize =
            parts.size >= 2 && parts[0].trim().toFloatOrNull() == null &&
                parts[1].trim().toFloatOrNull() != null
        if (hasNameAndSize) {
            val size = parts[1].trim().toFloatOrNull()
            if (size != null) {
                val bold = parts.getOrNull(2)?.trim()?.equals("true", true) == true
                return FormFont(size.takeIf { it >= 0f } ?: 8f, bold)
            }
        }

        // "Tahoma 9 True" gives 9 and bold; a negative first number such as "-3" becomes 8.
        val size = firstNumber.find(text)?.value?.toFloatOrNull()?.takeIf { it >= 0f } ?: 8f
        val bold = text.contains("True", ignoreCase = true)
        return FormFont(size, bold)
    }

    /**
     * A negative or unparsable size becomes 8; only "true", in any case, makes the font bold.
     */
    private fun fromSize(sizeRaw: String, boldRaw: String): FormFont {
        val size = sizeRaw.toFloatOrNull()?.takeIf { it >= 0f } ?: 8f
        val bold = boldRaw.equals("true", ignoreCase = true)
        return FormFont(size, bold)
    }
}
