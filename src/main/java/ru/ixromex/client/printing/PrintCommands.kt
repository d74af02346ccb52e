/*
 * Turns a semicolon-separated command line into a print request and builds a fixed test label.
 * parse picks the printer language from the command name and passes raw commands to raw, which
 * decodes Base64, then strict UTF-8, then re-encodes as windows-1251 before checking the size. Any
 * failed step becomes an Unsupported request carrying a user-facing reason instead of an
 * exception.
 */
package ru.ixromex.client.printing

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import ru.ixromex.client.protocol.Base64Codec

object PrintCommands {
    /**
     * This limit applies to the windows-1251 byte count, which equals the character count because
     * that charset is single-byte.
     */
    const val MAX_BYTES = 2_000_000
    private val utf8: Charset = Charset.forName("UTF-8")
    private val windows1251: Charset = Charset.forName("windows-1251")

    fun parse(line: String): PrintRequest? {
        // Trailing empty fields are dropped, so "CMD;data;" still yields two parts, while an empty
        // field in the middle stays and is counted.
        val parts = line.split(';').dropLastWhile { it.isEmpty() }
        val command = parts.firstOrNull()?.trim().orEmpty()
        if (command.isEmpty()) return null
        val text = parts.getOrNull(1)?.trim().orEmpty()
        // Matching is case-insensitive. An unknown name returns null, whereas a known but unwired
        // command returns Unsupported with a reason.
        return when (command.uppercase()) {
            "PRINTFORMATTEDTEXTTSPL" -> raw(command, PrinterLanguage.TSPL, text, parts.size)
            "PRINTFORMATTEDTEXTZPL" -> raw(command, PrinterLanguage.ZPL, text, parts.size)
            "PRINTFORMATTEDTEXTTSPLZPL" -> raw(command, PrinterLanguage.TSPL_OR_ZPL, text, parts.size)
            "PRINTFORMATTEDTEXT" -> unsupported(command, "Форматированный текст ESC/POS ещё не подключён")
            "PRINTPDFFILE", "PRINTPDFFILETSPL", "PRINTPDFFILEZPL" -> unsupported(command, "Печать PDF ещё не подключена")
            else -> null
        }
    }

    /**
     * Builds a small TSPL label joined with CRLF; the trailing empty item makes the last line end
     * with CRLF too.
     */
    fun testLabel(): ByteArray {
        val tspl = listOf(
            "SIZE 57 mm, 57 mm",
            "GAP 3 mm, 0 mm",
            "DIRECTION 1,0",
            "CLS",
            "TEXT 24,24,\"3\",0,1,1,\"PIK.SKLAD\"",
            "BARCODE 24,80,\"128\",80,1,0,2,2,\"12345670\"",
            "PRINT 1",
            ""
        ).joinToString("\r\n")
        return encodeWindows1251(tspl)
    }

    private fun raw(command: String, language: PrinterLanguage, text: String, partCount: Int): PrintRequest {
        // Exactly one argument is required, so "CMD;a;b" gives three parts and is rejected here.
        if (partCount != 2) return unsupported(command, "У команды $command должен быть один аргумент: текст в Base64")
        if (text.isEmpty()) return unsupported(command, "Пустое задание печати")
        val decoded = try {
            Base64Codec.decode(text)
        } catch (e: IllegalArgumentException) {
            return unsupported(command, "Задание печати не является Base64")
        }
        val utf8Text = decodeUtf8(decoded) ?: return unsupported(command, "Задание печати не является текстом UTF-8")
        val bytes = try {
            encodeWindows1251(utf8Text)
        } catch (e: CharacterCodingException) {
            return unsupported(command, "В задании есть символ вне windows-1251")
        }
        // Non-empty Base64 can still decode to nothing, so emptiness is checked again after
        // conversion.
        if (bytes.isEmpty()) return unsupported(command, "Пустое задание печати")
        if (bytes.size > MAX_BYTES) return unsupported(command, "Задание печати больше 2 МБ")
        return PrintRequest.Raw(command, language, bytes)
    }

    private fun unsupported(command: String, reason: String): PrintRequest.Unsupported = PrintRequest.Unsupported(command, reason)

    /**
     * REPORT makes malformed input throw instead of being silently replaced, and the exception is
     * turned into null.
     */
    private fun decodeUtf8(bytes: ByteArray): String? = try {
        utf8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (e: CharacterCodingException) {
        null
    }

    private fun encodeWindows1251(text: String): ByteArray {
        val encoded = windows1251.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(text))
        // Only the remaining bytes are copied, because the buffer's backing array can be larger
        // than the encoded content.
        val bytes = ByteArray(encoded.remaining())
        encoded.get(bytes)
        return bytes
    }
}
