package ru.ixromex.client.scanner

/**
 * Parses the shop connection QR ("connset" payload) into [ConnectionSettings].
 *
 * The payload is the project's own format, not standard percent-encoding: a `connset` marker is
 * followed by JSON-style `"Key":"Value"` pairs concatenated with **no commas**.
 * Values use their own escape scheme (`%21` -> `!`, `%5C` -> `\`, ...) rather than
 * `%XX` byte-decoding. Returns null when there is no marker or nothing usable was found.
 */
object ConnectionQr {

    /** `"Key":"Value"` with no comma between pairs — matched directly, never split on a separator. */
    private val field = Regex("""\"?(Url|login|password|adminToken|pikToken|deviceType|ModelTSD|scannerType)\"?\s*:\s*"([^"]*)"""", RegexOption.IGNORE_CASE)

    fun parse(raw: String): ConnectionSettings? {
        // The marker is matched case-insensitively, and anything before it is ignored.
        val marker = raw.indexOf("connset", ignoreCase = true)
        if (marker < 0) return null
        // Everything after the marker is a sequence of `"Key":"Value"` pairs (no commas between fields).
        val payload = raw.substring(marker + "connset".length).trim()

        val values = linkedMapOf<String, String>()
        // Keys are lowercased so the lookups below match any casing; a repeated key keeps its last
        // value.
        for (m in field.findAll(payload)) values[m.groupValues[1].lowercase()] = decodeEscapes(m.groupValues[2])

        val url = values["url"].orEmpty()
        val login = values["login"].orEmpty()
        val password = values["password"].orEmpty()
        // A blank adminToken falls back to pikToken.
        val adminToken = values["admintoken"].orEmpty().ifBlank { values["piktoken"].orEmpty() }
        // The first non-blank of devicetype, modeltsd and scannertype is used.
        val deviceType = ScannerDeviceType.fromStorage(
            values["devicetype"].orEmpty().ifBlank { values["modeltsd"].orEmpty() }
                .ifBlank { values["scannertype"].orEmpty() },
        )

        // Null only when nothing usable was found; a QR with just one field still yields settings.
        if (url.isBlank() && login.isBlank() && password.isBlank() && adminToken.isBlank() && deviceType == null) return null
        return ConnectionSettings(url, login, password, adminToken, deviceType)
    }

    /**
     * Replacements are case-sensitive, so "%2f" stays as is; "a%2Fb%3Ac" becomes "a/b:c".
     * "%25" is replaced last, once, so "a%252F" becomes "a%2F".
     */
    fun decodeEscapes(value: String): String = value
        .replace("%21", "!").replace("%5C", "\\").replace("%22", "\"")
        .replace("%26", "&").replace("%27", "'").replace("%2A", "*")
        .replace("%2B", "+").replace("%2D", "-").replace("%2E", ".").replace("%2F", "/")
        .replace("%5F", "_").replace("%2C", ",").replace("%3A", ":").replace("%3B", ";")
        .replace("%3D", "=").replace("%3C", "<").replace("%3E", ">").replace("%3F", "?")
        .replace("%28", "(").replace("%29", ")").replace("%25", "%")
}
