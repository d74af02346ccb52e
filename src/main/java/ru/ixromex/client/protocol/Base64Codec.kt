/*
 * Converts byte arrays to and from standard Base64 text with '=' padding, using the same
 * 64-character alphabet in both directions. Encoding reads the input three bytes at a time.
 * Decoding strips whitespace first and then reads four characters at a time.
 */
package ru.ixromex.client.protocol

internal object Base64Codec {
    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun encode(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        // Each started 3-byte group gives exactly four characters, e.g. 5 bytes give (5+2)/3*4 =
        // 8.
        val result = StringBuilder(((bytes.size + 2) / 3) * 4)
        var index = 0
        while (index < bytes.size) {
            val first = bytes[index++].toInt() and 0xff
            // -1 marks a missing byte in the last group; masked bytes lie in 0..255, so it cannot
            // clash with data.
            val second = if (index < bytes.size) bytes[index++].toInt() and 0xff else -1
            val third = if (index < bytes.size) bytes[index++].toInt() and 0xff else -1

            result.append(ALPHABET[first ushr 2])
            // Joins the low 2 bits of the first byte with the high 4 bits of the second, or with
            // zeros when the group has one byte.
            result.append(ALPHABET[((first and 0x03) shl 4) or (if (second >= 0) second ushr 4 else 0)])
            result.append(
                if (second >= 0) {
                    ALPHABET[((second and 0x0f) shl 2) or (if (third >= 0) third ushr 6 else 0)]
                } else {
                    '='
                },
            )
            // One trailing byte ends the output in "==", two trailing bytes in a single "=".
            result.append(if (third >= 0) ALPHABET[third and 0x3f] else '=')
        }
        return result.toString()
    }

    fun decode(value: String): ByteArray {
        val clean = value.filterNot(Char::isWhitespace)
        // Input whose length after stripping is not a multiple of four fails with
        // IllegalArgumentException.
        require(clean.length % 4 == 0) { "Invalid Base64 length" }
        val result = ArrayList<Byte>(clean.length / 4 * 3)
        clean.chunked(4).forEach { block ->
            val values = block.map { char ->
                if (char == '=') {
                    // Padding counts as zero bits; whether its byte is emitted is decided below
                    // from block[2] and block[3].
                    0
                } else {
                    ALPHABET.indexOf(char).also { index ->
                        require(index >= 0)
                    }
                }
            }
            // Every block yields at least this byte: six bits from the first character and the top
            // two from the second.
            result.add(((values[0] shl 2) or (values[1] ushr 4)).toByte())
            if (block[2] != '=') {
                result.add((((values[1] and 0x0f) shl 4) or (values[2] ushr 2)).toByte())
            }
            if (block[3] != '=') {
                result.add((((values[2] and 0x03) shl 6) or values[3]).toByte())
            }
        }
        return result.toByteArray()
    }
}
