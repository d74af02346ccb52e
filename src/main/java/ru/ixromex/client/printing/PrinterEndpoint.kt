/*
 * Turns printer address input from the user or from stored settings into a validated host and
 * port, or null when the input cannot be used. parse trims both fields, rejects MAC-style text,
 * splits off an embedded port and checks the host shape through isHost. fromLegacy reuses parse,
 * accepting stored host:port values or bare IPv4 addresses with port 9100. The constructor repeats
 * the blank-host and port-range checks, so direct construction with bad values throws where parse
 * returns null.
 */
package ru.ixromex.client.printing

/** Адрес сетевого принтера: только IP или hostname, без MAC. */
data class PrinterEndpoint(val host: String, val port: Int) {
    init {
        require(host.isNotBlank()) { "Пустой адрес принтера" }
        require(port in 1..65535) { "Порт принтера вне диапазона" }
    }

    override fun toString(): String = "$host:$port"

    companion object {
        const val DEFAULT_PORT = 9100

        private val MAC = Regex("(?i)^[0-9a-f]{2}(:[0-9a-f]{2}){5}$")
        private val IPV4 = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$")

        /** Адрес и порт приходят отдельно; порт может быть указан и в самом адресе как `host:port`. */
        fun parse(hostText: String, portText: String, defaultPort: Int = DEFAULT_PORT): PrinterEndpoint? {
            val host = hostText.trim()
            val portRaw = portText.trim()
            if (host.isEmpty() || MAC.matches(host)) return null
            val embeddedPort = host.takeIf { it.count { char -> char == ':' } == 1 && it.substringAfterLast(':').all(Char::isDigit) }
            val address = embeddedPort?.substringBeforeLast(':') ?: host
            val port = when {
                portRaw.isEmpty() && embeddedPort != null -> embeddedPort.substringAfterLast(':').toIntOrNull()
                portRaw.isEmpty() -> defaultPort
                else -> portRaw.toIntOrNull()
            } ?: return null
            // Checking the range here returns null instead of letting the constructor throw.
            if (!isHost(address) || port !in 1..65535) return null
            return PrinterEndpoint(address, port)
        }

        /** Разбор ранее сохранённой настройки: `host:port` или IPv4 без порта (тогда порт 9100). */
        fun fromLegacy(stored: String): PrinterEndpoint? {
            val value = stored.trim()
            if (value.isEmpty() || MAC.matches(value)) return null
            // With a colon, the embedded port is used, so "printer.local:9101" gives port 9101; a
            // hostname without a port falls through and is rejected below, because only IPv4 gets
            // the default port.
            parse(value, "")?.takeIf { value.contains(':') }?.let { return it }
            return parse(value, DEFAULT_PORT.toString())?.takeIf {
                isIpv4(value)
            }
        }

        private fun isHost(value: String): Boolean {
            if (value.isEmpty() || value.any(Char::isWhitespace) || MAC.matches(value)) return false
            if (IPV4.matches(value)) return isIpv4(value)
            return !value.any { it == ':' } && value.all { it.isLetterOrDigit() || it == '.' || it == '-' }
        }

        private fun isIpv4(value: String): Boolean {
            val match = IPV4.matchEntire(value) ?: return false
            // Each group has at most three digits, so toInt cannot overflow.
            return match.groupValues.drop(1).all { it.toInt() in 0..255 }
        }
    }
}
