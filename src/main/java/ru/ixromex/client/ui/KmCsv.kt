package ru.ixromex.client.ui

/**
 * Helper for the KM scan-to-CSV feature.
 *
 * A scanned code is reduced to the prefix before the first GS (Group
 * Separator, 0x1D), capped at 31 characters.  Each code is written as a
 * quoted field, one per line, encoded as UTF-8.
 */
object KmCsv {

    private const val GS = 0x1D.toChar()
    private const val SHORT_LIMIT = 31

    fun shortPart(code: String): String {
        // If the code starts with GS or the part before it is blank, the whole trimmed code is
        // used instead.
        val head = code.substringBefore(GS).trim()
        val visible = head.ifEmpty { code.trim() }
        return if (visible.length <= SHORT_LIMIT) visible else visible.take(SHORT_LIMIT)
    }

    const val MENU_NAME = "Сканирование КМ в CSV"

    fun csvBytes(codes: List<String>): ByteArray {
        val sb = StringBuilder()
        // Embedded quotes are doubled. An empty list yields zero bytes, and no byte-order mark is
        // written.
        for (code in codes) {
            sb.append('"')
            sb.append(code.replace("\"", "\"\""))
            sb.append("\"\n")
        }
        return sb.toString().toByteArray(Charsets.UTF_8)
    }
}
